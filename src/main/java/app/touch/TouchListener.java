/*
 * Turns every touch on the switch into at most one click on its wrapper: only ACTION_UP triggers
 * that click, and returning true consumes all events, so the switch never handles the gesture
 * itself.
 */
package app.touch;

import android.view.MotionEvent;
import android.view.View;

import com.lanvonia.vpn.client.Activity.MainActivity;

/**
 * Kind 2: the mock-GPS switch does not toggle itself; a tap goes to its wrapper, whose click asks
 * for the permission and the mock location setting first.
 */
public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final MainActivity activity;

    public TouchListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) activity.mockGpsWrapper.performClick();
        return true;
    }
}
