/*
 * Plays one of several roles chosen by kind at construction, with target holding the object that
 * role works on. The Retrofit callbacks branch on kind: kind 8 loads the token list into the
 * account sheet reached through a MultiDispatcher's delegate, and every other kind treats the
 * reply as a purchase validation for a KeyBuilder. The billing listener methods expect a
 * PurchaseSheet target, and the login helpers expect a LoginSheet. The no-argument constructor
 * stores a configured OkHttpClient in target instead. A target of the wrong type for the role used
 * fails with ClassCastException at the cast.
 */
package app.dispatch2;

import actions.SessionRemovalCallback;
import app.adapters.ItemDiffCallback;
import app.adapters.MultiRowAdapter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import dialogs.SessionDialog;
import androidx.recyclerview.widget.DiffUtil;
import okhttp3.OkHttpClient;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import purchases.ValidationResponse;
import app.activity.BaseVpnActivity;
import app.sheets.AccountSheet;
import app.sheets.LoginSheet;
import app.sheets.PurchaseSheet;
import sheets.SessionOkListener;
import model.TokenList;
import app.ui.SortComparator;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

// Callback and helper object whose role is selected by kind; target holds the object it works on.
public final class MultiTypeHandler
        implements Callback,
        BillingClientStateListener {

    // Selects which role this instance plays.
    public final int kind;

    // Object the selected role works on.
    public Object target;

    @Override
    public void onFailure(Call call, Throwable th) {
        // Kind 8 only hides the loading bar after logging; every other kind passes the throwable
        // to the same onError that also receives HTTP errors from onResponse.
        switch (kind) {
            case 8:
                App.logKillSwitch("list token failure:" + th.getMessage());
                ((AccountSheet) ((MultiDispatcher) this.target).delegate).loadingBar.setVisibility(View.GONE);
                return;
            default:
                App.logKillSwitch("purchase validate new account failure:" + th.getMessage());
                ((KeyBuilder) this.target).onError(th);
                return;
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 8: {
                AccountSheet sheet = (AccountSheet) ((MultiDispatcher) this.target).delegate;
                okhttp3.Response raw = response.raw();
                App.logKillSwitch("list token response code:" + raw.code());
                Object body = response.body();

                // Only a non-null body with exactly code 200 counts as success; for example, a 201
                // or 204 reply takes the else branch.
                if (body != null && raw.code() == 200) {
                    ArrayList tokens = ((TokenList) body).items;
                    sheet.loadingBar.setVisibility(View.GONE);
                    MultiRowAdapter adapter = sheet.sessionAdapter;
                    String sortKey = AppHelpers.getOrCreateDeviceToken();
                    // Sorting happens before the diff so that the computed changes match the order
                    // the adapter will show.
                    Collections.sort(tokens, new SortComparator(2, sortKey));
                    // The diff has to be computed while adapter.items still holds the old rows, so
                    // it must run before the list is replaced below.
                    DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.items, tokens, 1));
                    // A fresh ArrayList keeps the adapter's list separate from the list object
                    // inside the response body.
                    adapter.items = new ArrayList<>(tokens);
                    // Change notifications are sent only after items is replaced, so the adapter
                    // already holds the new rows when RecyclerView reacts.
                    diff.dispatchUpdatesTo(adapter);
                } else {
                    new HttpException(response);
                    // On failure the bar is hidden and the adapter keeps its previous rows.
                    sheet.loadingBar.setVisibility(View.GONE);
                }

                return;
            }
            default: {
                KeyBuilder manager = (KeyBuilder) this.target;
                okhttp3.Response raw = response.raw();
                App.logKillSwitch("purchase validate new account response code:" + raw.code());
                Object body = response.body();

                if (body != null && raw.code() == 200) {
                    // The validated account goes to onValidated; any other outcome is wrapped in
                    // an HttpException built from the response and sent to onError.
                    manager.onValidated(((ValidationResponse) body).account);
                } else {
                    manager.onError(new HttpException(response));
                }

                return;
            }
        }
    }

    // Once billing is set up, queries pending purchases and reports a failure if the query could not start.
    @Override // com.android.billingclient.api.b_2
    public void onBillingSetupFinished(BillingResult billingResult) {
        App.logKillSwitch("get pending purchase on billing setup finished:" + billingResult);
        // A response code of 0 is the Billing library's OK code; any other result is only logged
        // and no purchase query runs.
        if (billingResult.getResponseCode() == 0) {
            BillingClient client = ((PurchaseSheet) this.target).billingClient;
            MultiDispatcher dispatcher = new MultiDispatcher(24, this);
            // The one-time products the store still holds for this user; a query that cannot start
            // reports its failure to the same dispatcher.
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), dispatcher);
        }
    }

    @Override // com.android.billingclient.api.b_2
    public void onBillingServiceDisconnected() {
        // A disconnect is only logged; nothing here reconnects or repeats the query.
        App.logKillSwitch("get pending purchase on billing service disconnected");
    }

    public void showGenericError() {
        LoginSheet loginSheet = (LoginSheet) this.target;
        // pendingCall is cleared before the activity check, so it is reset even when the sheet has
        // no host activity and no toast appears.
        loginSheet.pendingCall = null;
        BaseVpnActivity activity = loginSheet.getHostActivity();

        if (activity != null) {
            Toast.makeText(activity, "An error occurred.\n please try again", Toast.LENGTH_LONG).show();
        }
    }

    public void showErrorMessage(String s) {
        LoginSheet loginSheet = (LoginSheet) this.target;
        // Same order as showGenericError: pendingCall is cleared first, and the text is shown only
        // while a host activity exists.
        loginSheet.pendingCall = null;
        BaseVpnActivity activity = loginSheet.getHostActivity();

        if (activity != null) {
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        }
    }

    // Shows the "too many devices" dialog listing the active sessions.
    public void showSessionsDialog(ArrayList sessions) {
        LoginSheet loginSheet = (LoginSheet) this.target;
        loginSheet.pendingCall = null;
        // The sessions are stored on the sheet before any checks, so they are kept even when no
        // dialog ends up being shown.
        loginSheet.items = sessions;
        BaseVpnActivity activity = loginSheet.getHostActivity();

        if (activity != null) {
            LoginSheet sheet = (LoginSheet) this.target;

            if (sheet.isAttached()) {
                EditText usernameInput = sheet.usernameInput;

                // Both inputs must exist because the typed username and password are handed to the
                // session dialog.
                if (usernameInput != null && sheet.passwordInput != null) {
                    String username = usernameInput.getText().toString();
                    String password = sheet.passwordInput.getText().toString();
                    LayoutInflater inflater = null;

                    if (inflater == null) {
                        inflater = sheet.getLayoutInflater();
                    }

                    View container = inflater.inflate(R.layout.session_dialog, null);
                    SessionDialog previous = sheet.sessionDialog;

                    // Any earlier session dialog is dismissed so that sheet.sessionDialog always
                    // refers to the one built below.
                    if (previous != null) {
                        previous.dismiss();
                    }

                    SessionDialog sessionDialog = new SessionDialog(activity);
                    sheet.sessionDialog = sessionDialog;
                    ArrayList rows = sheet.items;
                    SessionRemovalCallback action = new SessionRemovalCallback(11, sheet);
                    BaseVpnActivity dialogActivity = sessionDialog.activity();

                    // The list is wired up only for an open dialog with an activity and an
                    // inflated view; otherwise the alert below still shows the view without an
                    // adapter.
                    if (!sessionDialog.closed && dialogActivity != null && container != null) {
                        // A null session list becomes an empty list so that the adapter and dialog
                        // always receive a list.
                        if (rows == null) {
                            rows = new ArrayList<>();
                        }

                        sessionDialog.sessions = rows;
                        sessionDialog.username = username;
                        sessionDialog.password = password;
                        sessionDialog.action = action;
                        sessionDialog.adapter = new MultiRowAdapter(rows, sessionDialog, 3);
                        sessionDialog.recyclerView = (RecyclerView) container.findViewById(R.id.recycler_view_sessions);
                        sessionDialog.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                        sessionDialog.recyclerView.setAdapter(sessionDialog.adapter);
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(Html.fromHtml("<font color='#ea515a'>Error</font>")).setCancelable(true).setMessage("You are logged in on too many devices.").setView(container).setPositiveButton("OK", new SessionOkListener(sheet)).create();

                    // Attachment is checked again just before showing, so the alert appears only
                    // while the sheet is still attached.
                    if (sheet.isAttached()) {
                        activity.showAlertDialog(alertDialog);
                    }
                }
            }
        }
    }

    public MultiTypeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Builds the HTTP client with fixed timeouts and without retries or redirects.
    public MultiTypeHandler() {
        // Only this constructor sets kind 9, and it stores the client in target in place of a
        // caller-supplied object.
        kind = 9;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Timeouts are 7 seconds to read, 12 to write and 20 to connect.
        builder.readTimeout(7L, unit);
        builder.writeTimeout(12L, unit);
        builder.connectTimeout(20L, unit);
        // With redirects and retries turned off, a 3xx reply reaches the caller unchanged and a
        // failed connection is reported after a single attempt.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        OkHttpClient client = builder.build();
        target = client;
    }
}
