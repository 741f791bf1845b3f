package app.dispatch2;

import actions.ActionDispatcher;
import app.adapters.ItemDiffCallback;
import app.adapters.ResidentialAdapter;
import analytics.AnalyticsReceiver;
import api.ApiCall;
import api.ApiCallback;
import api.ApiResponse;
import breadcrumbs.BreadcrumbRegistrar;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import crashfiles.SessionFileProvider;
import dialogs.SessionDialog;
import diff.DiffCalculator;
import diff.DiffOutcome;
import http.HttpClient;
import http.HttpClientBuilder;
import http.RawResponse;
import httputil.DurationUtil;
import menu.MenuCallback;
import overlay.DismissListener;
import purchases.ValidationResponse;
import remote.BinderCall;
import result.ResultCallback;
import app.activity.BaseVpnActivity;
import app.sheets.AccountSheet;
import app.sheets.LoginSheet;
import app.sheets.PurchaseSheet;
import sheets.SessionOkListener;
import telemetry.TelemetryListener;
import tokens.TokenListResponse;
import tracking.TreeNode;
import app.ui.SortComparator;
import app.adapter.TaggedWrapper;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.n0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.play_billing.p_2;
import com.google.android.gms.internal.play_billing.w_2;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

// Callback and helper object whose role is selected by kind; target holds the object it works on.
public final class MultiTypeHandler
        implements ResultCallback, BinderCall, SessionFileProvider, ApiCallback, MenuCallback, DismissListener,
        com.android.billingclient.api.b_2, TreeNode, BreadcrumbRegistrar, AnalyticsReceiver, n0_2, TelemetryListener {

    // Selects which role this instance plays.
    public final int kind;

    // Object the selected role works on.
    public Object target;

    @Override
    public void onError(ApiCall call, Throwable th) {
        // Kind 8 serves the account sheet's token list. Every other kind reports purchase
        // validation to a KeyBuilder.
        switch (kind) {
            case 8:
                App.logKillSwitch("list token failure:" + th.getMessage());
                ((AccountSheet) ((MultiDispatcher) this.target).delegate).loadingBar.setVisibility(8);
                return;
            default:
                App.logKillSwitch("purchase validate new account failure:" + th.getMessage());
                ((KeyBuilder) this.target).onError(th);
                return;
        }
    }

    @Override
    public void onResponse(ApiCall call, ApiResponse response) {
        switch (this.kind) {
            case 8: {
                AccountSheet sheet = (AccountSheet) ((MultiDispatcher) this.target).delegate;
                RawResponse raw = response.raw;
                App.logKillSwitch("list token response code:" + raw.code);
                Object body = response.body;

                // Only status 200 with a body counts as success. Other 2xx codes take the failure
                // branch.
                if (body != null && raw.code == 200) {
                    ArrayList tokens = ((TokenListResponse) body).items;
                    sheet.loadingBar.setVisibility(8);
                    ResidentialAdapter adapter = sheet.sessionAdapter;
                    String sortKey = AppHelpers.sortKey();
                    // Tokens are sorted before diffing so that the diff and the adapter see the
                    // same order.
                    Collections.sort(tokens, new SortComparator(2, sortKey));
                    // The diff compares the adapter's old items with the new list, so it must run
                    // before the items are replaced.
                    DiffOutcome diff = DiffCalculator.calculate(new ItemDiffCallback(adapter.items, tokens, 1));
                    // The adapter keeps its own copy of the list, not the response list.
                    adapter.items = new ArrayList<>(tokens);
                    diff.dispatchTo(new TaggedWrapper(19, adapter));
                } else {
                    new HttpException(response);
                    sheet.loadingBar.setVisibility(8);
                }

                return;
            }
            default: {
                KeyBuilder manager = (KeyBuilder) this.target;
                RawResponse raw = response.raw;
                App.logKillSwitch("purchase validate new account response code:" + raw.code);
                Object body = response.body;

                // Only status 200 with a body is treated as validated. Any other response reaches
                // onError as an HttpException.
                if (body != null && raw.code == 200) {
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
    public void j(com.android.billingclient.api.d_2 billingResult) {
        App.logKillSwitch("get pending purchase on billing setup finished:" + billingResult);
        // Only a zero code goes on to query pending purchases.
        if (billingResult.a == 0) {
            com.android.billingclient.api.a_2 client = ((PurchaseSheet) this.target).billingClient;
            MultiDispatcher dispatcher = new MultiDispatcher(24, this);
            // The query is given a 30000 ms timeout. It runs on the current looper's handler when
            // there is one, otherwise on the client's own handler.
            if (com.android.billingclient.api.a_2.e(new com.android.billingclient.api.m_2(client, dispatcher), 30000L,
                    new androidx.fragment.app.d_2(4, client, dispatcher),
                    Looper.myLooper() == null ? client.e : new Handler(Looper.myLooper()), client.d()) == null) {
                // When the query could not be started, the failure is recorded and passed to the
                // same dispatcher that would have received the real response.
                com.android.billingclient.api.d_2 failure = client.r();
                client.v(25, 9, failure);
                p_2 pendingList = com.google.android.gms.internal.play_billing.r_2.m;
                dispatcher.onPendingPurchasesResponse(failure, w_2.p);
            }
        }
    }

    @Override // com.android.billingclient.api.b_2
    public void r() {
        App.logKillSwitch("get pending purchase on billing service disconnected");
    }

    public void showGenericError() {
        LoginSheet loginSheet = (LoginSheet) this.target;
        // The pending call is cleared before the host check, so it is cleared even when the host
        // is gone.
        loginSheet.pendingCall = null;
        BaseVpnActivity activity = LoginSheet.hostActivity(loginSheet);

        if (activity != null) {
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, "An error occurred.\n please try again", 1).show();
        }
    }

    public void showErrorMessage(String s) {
        LoginSheet loginSheet = (LoginSheet) this.target;
        loginSheet.pendingCall = null;
        BaseVpnActivity activity = LoginSheet.hostActivity(loginSheet);

        if (activity != null) {
            Toast.makeText(activity, s, 1).show();
        }
    }

    // Shows the "too many devices" dialog listing the active sessions.
    public void showSessionsDialog(ArrayList sessions) {
        LoginSheet loginSheet = (LoginSheet) this.target;
        loginSheet.pendingCall = null;
        loginSheet.sessions = sessions;
        BaseVpnActivity activity = LoginSheet.hostActivity(loginSheet);

        if (activity != null) {
            LoginSheet sheet = (LoginSheet) this.target;

            if (sheet.Y()) {
                EditText usernameInput = sheet.usernameInput;

                if (usernameInput != null && sheet.passwordInput != null) {
                    String username = usernameInput.getText().toString();
                    String password = sheet.passwordInput.getText().toString();
                    LayoutInflater inflater = sheet.U;

                    // The inflater is created on first use and cached on the sheet.
                    if (inflater == null) {
                        inflater = sheet.D(null);
                        sheet.U = inflater;
                    }

                    View container = inflater.inflate(R.layout.session_dialog, null);
                    SessionDialog previous = sheet.sessionDialog;

                    // Any earlier sessions dialog is dismissed so that only one is ever shown.
                    if (previous != null) {
                        previous.dismiss();
                    }

                    SessionDialog sessionDialog = new SessionDialog(activity);
                    sheet.sessionDialog = sessionDialog;
                    ArrayList rows = sheet.sessions;
                    ActionDispatcher action = new ActionDispatcher(11, sheet);
                    BaseVpnActivity dialogActivity = sessionDialog.activity();

                    if (!sessionDialog.closed && dialogActivity != null && container != null) {
                        // A null session list is shown as an empty list.
                        if (rows == null) {
                            rows = new ArrayList<>();
                        }

                        sessionDialog.sessions = rows;
                        sessionDialog.username = username;
                        sessionDialog.password = password;
                        sessionDialog.action = action;
                        sessionDialog.adapter = new ResidentialAdapter(rows, sessionDialog, 3);
                        sessionDialog.recyclerView = (RecyclerView) container.findViewById(R.id.recycler_view_sessions);
                        sessionDialog.recyclerView.setLayoutManager(new LinearLayoutManager(0));
                        sessionDialog.recyclerView.setAdapter(sessionDialog.adapter);
                    }

                    // The alert is built even when the dialog view could not be filled in.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(Html.fromHtml("<font color='#ea515a'>Error</font>")).setCancelable(true).setMessage("You are logged in on too many devices.").setView(container).setPositiveButton("OK", new SessionOkListener(sheet)).create();

                    // The same check as above runs again right before showing.
                    if (sheet.Y()) {
                        activity.showDialog(alertDialog);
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
        kind = 9;
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Timeouts are 7 s read, 12 s write and 20 s connect.
        builder.readTimeout = DurationUtil.checkDuration("timeout", 7L, unit);
        builder.writeTimeout = DurationUtil.checkDuration("timeout", 12L, unit);
        builder.connectTimeout = DurationUtil.checkDuration("timeout", 20L, unit);
        // Redirects are not followed, so 3xx responses reach the caller as they are. Failed
        // connections are not retried.
        builder.followRedirects = false;
        builder.followSslRedirects = false;
        builder.retryOnConnectionFailure = false;
        HttpClient client = new HttpClient(builder);
        target = client;
    }
}
