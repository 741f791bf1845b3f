/*
 * One class covers both roles. kind is stored but never read, so onDismiss and run behave the same
 * whatever kind is given.
 */
package app.popup;

import android.widget.PopupWindow;

/**
 * For a shown CountryPopup. Kind 0: its dismiss listener, which marks it closed. Kind 9: posted
 * after it opened, it moves the focus into the list (TV remotes).
 */
public final class PopupDismissListener implements PopupWindow.OnDismissListener, Runnable {
    public final int kind;
    public final CountryPopup popup;

    public PopupDismissListener(int kind, CountryPopup popup) {
        this.kind = kind;
        this.popup = popup;
    }

    @Override
    public final void onDismiss() {
        popup.isShowing = false;
    }

    @Override
    public final void run() {
        // If the popup was dismissed before this runs, isShowing is false and the focus request is
        // skipped.
        if (popup.isShowing) popup.contentView.requestFocus();
    }
}
