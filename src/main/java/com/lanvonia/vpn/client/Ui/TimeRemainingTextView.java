/*
 * Text view that shows a time countdown. start2 sets the public running flag, makes the view
 * visible, resets its text to zero on the UI thread and then hands the view to a CountdownTask on
 * a new background thread. That task can reach the hosting activity through getActivityOf.
 */
package com.lanvonia.vpn.client.Ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

public class TimeRemainingTextView extends AppCompatTextView {
    public boolean running = false;

    public TimeRemainingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private Activity getActivity() {
        Context context = getContext();
        // Unwraps base contexts until an Activity appears; if the chain ends on a context that is
        // not a wrapper, it returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    // Gives the countdown task access to the hosting activity.
    public static Activity getActivityOf(TimeRemainingTextView view) {
        return view.getActivity();
    }

    public final void start2() {
        running = true;
        
        setVisibility(View.VISIBLE);

        Activity activity = getActivity();
        // Throws a NullPointerException if the view has no hosting activity, so no countdown
        // thread is started in that case.
        Objects.requireNonNull(activity);
        activity.runOnUiThread(() -> {
            setText("00:00:00");
        });

        new Thread(new CountdownTask(this)).start();
    }
}
