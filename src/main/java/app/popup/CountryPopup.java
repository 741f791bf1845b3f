/*
 * Builds the group menu's list view and its adapter in the constructor, before anything is shown.
 * The PopupWindow is created elsewhere, so popupWindow starts null and isShowing starts false. A
 * tapped row goes through GroupClickHandler to the callback given here, and PopupDismissListener
 * clears isShowing again when the window closes.
 */
package app.popup;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MultiRowAdapter;
import app.callbacks.GroupClickHandler;
import app.callbacks.MultiDispatcher;
import app.events.ArgCallback;
import app.selection.SelectionCallback;

import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.R;

/**
 * The home screen's group menu: a list of the catalog's groups shown above the group row.
 * MainActivity.onClick opens it; a row (GroupViewHolder) selects the group and closes it.
 */
public final class CountryPopup {
    public final MainActivity activity;
    public final View anchorView;
    public final MultiDispatcher catalog;
    public final RecyclerView contentView;
    public final MultiRowAdapter adapter;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PopupWindow popupWindow;
    /**
     * Set to false by PopupDismissListener on dismiss; other code reads it to tell whether the
     * menu is open.
     */
    public boolean isShowing;
    /**
     * Null until it is assigned from outside; the constructor does not set it.
     */
    public SelectionCallback selectionListener;

    public CountryPopup(MainActivity activity, View anchorView, MultiDispatcher catalog, ArgCallback callback) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.catalog = catalog;
        adapter = new MultiRowAdapter(new GroupClickHandler(callback));
        contentView = new RecyclerView(activity);
        contentView.setLayoutManager(new LinearLayoutManager(activity));
        contentView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        contentView.setAdapter(adapter);
    }
}
