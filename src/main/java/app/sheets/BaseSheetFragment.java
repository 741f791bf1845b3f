/*
 * Gives each sheet subclass a close control; a subclass layout without image_view_close makes
 * onViewCreated throw.
 */
package app.sheets;

import android.os.Bundle;
import android.view.View;

import com.lanvonia.vpn.client.R;

import app.actions.ClickAction;

public abstract class BaseSheetFragment extends DialogSheetBase {

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.image_view_close).setOnClickListener(new ClickAction(2, this));
    }
}
