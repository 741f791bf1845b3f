package dialogs;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import actions.SessionRemovalCallback;
import app.activity.BaseVpnActivity;
import app.adapters.MultiRowAdapter;

/**
 * The "too many devices" session list shown by the login sheet: the sessions of the account being
 * logged in, the credentials typed for it, and the action run once one of them is removed.
 */
public final class SessionDialog {
    public final WeakReference<BaseVpnActivity> activityRef;
    public boolean closed;
    public ArrayList sessions;
    public String username;
    public String password;
    public SessionRemovalCallback action;
    public MultiRowAdapter adapter;
    public RecyclerView recyclerView;

    public SessionDialog(BaseVpnActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** The host while it is neither finishing nor destroyed, otherwise null. */
    public BaseVpnActivity activity() {
        BaseVpnActivity activity = activityRef.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /** Closes the list for good: its rows stop acting and the host's alert goes away. */
    public void dismiss() {
        closed = true;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        adapter = null;
        BaseVpnActivity activity = activity();
        if (activity != null) {
            activity.dismissAlertDialog();
        }
    }
}
