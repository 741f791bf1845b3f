/*
 * Holds only its kind and the MainActivity; no method here acts on a selection.
 */
package app.selection;

import com.lanvonia.vpn.client.Activity.MainActivity;

/**
 * Kind 27: the CountryPopup's selection listener, the MainActivity that shows the picked group.
 */
public final class SelectionCallback {
    public final int kind;
    public final MainActivity activity;

    public SelectionCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
