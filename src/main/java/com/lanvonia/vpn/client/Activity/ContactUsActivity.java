/*
 * Screen that only inflates the contact-us layout when created, adding no behaviour of its own
 * beyond the base activity.
 */
package com.lanvonia.vpn.client.Activity;

import android.os.Bundle;

import com.lanvonia.vpn.client.R;
import androidx.appcompat.app.AppCompatActivity;

public class ContactUsActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }
}
