/*
 * On drawer close, moves the focus to the connect button on the home screen or to the disconnect
 * button on the connected screen.
 */
package app.drawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.activity.BaseVpnActivity;

import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Activity.MainActivity;

/**
 * The drawer of the home (kind 2) and connected (kind 1) screens. When it closes, the focus goes
 * back to the screen's main button (TV remotes).
 */
public final class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
    public final BaseVpnActivity activity;
    public final int kind;

    public DrawerStateListener(BaseVpnActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        // Any kind other than 2 is treated as the connected screen. The cast to ConnectedActivity
        // fails for any other activity type.
        if (kind == 2) activity.focusForTv(((MainActivity) activity).connectButton);
        else activity.focusForTv(((ConnectedActivity) activity).disconnectButton);
    }
}
