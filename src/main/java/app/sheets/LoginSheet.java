/*
 * Bottom sheet that collects a username and password, checks them locally and sends them as an
 * asynchronous Retrofit login request while the host activity shows a progress dialog. Clicks on
 * the login button and the purchase row arrive through onClick, and a back-key listener is
 * attached in onResume. The pending call, the task handle and the destroyed flag are shared
 * between attemptLogin and onDestroyView. Teardown cancels in-flight work and drops view
 * references, so later callbacks find the sheet detached through isAttached and getHostActivity.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.activity.BaseVpnActivity;
import retrofit2.converter.gson.GsonConverterFactory;
import app.core.AppHelpers;
import app.dispatch2.MultiTypeHandler;
import retrofit2.Call;
import retrofit2.Retrofit;
import okhttp3.OkHttpClient;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import app.tasks.CancellableTask;
import dialogs.SessionDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.FallbackDnsResolver;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.ApiService;
import com.lanvonia.vpn.client.Api.ParallelDnsResolver;
import com.lanvonia.vpn.client.Api.LoginDns;
import com.lanvonia.vpn.client.Api.LoginRetryInterceptor;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class LoginSheet extends DialogSheetBase implements View.OnClickListener {

    public ArrayList items;
    public Button loginButton;
    public CancellableTask loginTask;
    public EditText passwordInput;
    /**
     * True once the back-key listener is on the current dialog. It is reset in onDestroyView, so
     * the next view lifetime attaches the listener again.
     */
    public boolean listenerAttached;
    /**
     * The login request in flight, if any. It is kept so that a new attempt or teardown can cancel
     * it.
     */
    public Call pendingCall;
    public LinearLayout purchaseLayout;
    public SessionDialog sessionDialog;
    public EditText usernameInput;
    /**
     * Volatile so a write is seen by any thread reading it through isAttached. It is set first in
     * onDestroyView and cleared in onCreateView.
     */
    public volatile boolean destroyed;
    /**
     * Weak so the sheet does not keep the activity alive. onClick falls back to getActivity when
     * this holds nothing.
     */
    public WeakReference activityRef = new WeakReference<>(null);

    /**
     * Shared cleanup after a login attempt. Returns null without touching anything when there is
     * no live host. Otherwise it dismisses the progress dialog, re-enables the login button if it
     * still exists and returns the host.
     */
    public static BaseVpnActivity hideProgressAndEnableLogin(LoginSheet sh) {
        BaseVpnActivity host = sh.getHostActivity();

        if (host == null) {
            return null;
        }
        host.dismissProgressDialog();
        View view = sh.loginButton;
        if (view != null) {
            view.setEnabled(true);
        }
        return host;
    }

    @Override
    public final void onDestroyView() {
        Activity host = this.getActivity();
        // Set before anything else, so any isAttached check during the rest of teardown already
        // reports the sheet as detached.
        this.destroyed = true;
        if (this.pendingCall != null) {
            this.pendingCall.cancel();
            this.pendingCall = null;
        }
        if (this.loginTask != null) {
            this.loginTask.cancel();
            this.loginTask = null;
        }
        // Closes the progress dialog that attemptLogin may have opened, but only on a
        // BaseVpnActivity that is not destroyed.
        if (host instanceof BaseVpnActivity && !host.isDestroyed()) {
            ((BaseVpnActivity) host).dismissProgressDialog();
        }
        if (this.getDialog() != null) {
            this.getDialog().setOnKeyListener(null);
        }
        if (this.loginButton != null) {
            this.loginButton.setOnClickListener(null);
        }
        if (this.purchaseLayout != null) {
            this.purchaseLayout.setOnClickListener(null);
        }
        // Dropping the view references lets the view hierarchy be collected while the fragment
        // instance lives on.
        this.usernameInput = null;
        this.passwordInput = null;
        this.loginButton = null;
        this.purchaseLayout = null;
        this.items = null;
        this.activityRef.clear();
        this.listenerAttached = false;
        super.onDestroyView();
    }
    @Override
    public final void onResume() {
        Dialog dialog;

        super.onResume();
        dialog = this.getDialog();
        // onResume runs on every return to the foreground. The flag limits this to one listener
        // per view lifetime.
        if (!this.listenerAttached && dialog != null) {
            dialog.setOnKeyListener(new BackKeyListener(this));
            this.listenerAttached = true;
        }
    }
    /**
     * Returns a host only while the sheet is attached and the activity is a BaseVpnActivity that
     * is neither finishing nor destroyed. It returns null in every other case, so callers must
     * null-check.
     */
    public final BaseVpnActivity getHostActivity() {
        Activity host;
        if (!this.isAttached()) {
            return null;
        }
        host = this.getActivity();
        if (host instanceof BaseVpnActivity && !host.isFinishing() && !host.isDestroyed()) {
            return (BaseVpnActivity) host;
        }
        return null;
    }

    /**
     * All three conditions must hold: not torn down, added to an activity, and still holding a
     * view.
     */
    public final boolean isAttached() {
        return !this.destroyed && this.isAdded() && this.getView() != null;
    }
    public final void attemptLogin() {
        BaseVpnActivity host;
        String username;
        String password;
        host = this.getHostActivity();
        // Returns quietly when there is no live host or when onDestroyView has released the
        // inputs.
        if (host == null || this.usernameInput == null || this.passwordInput == null) {
            return;
        }
        username = this.usernameInput.getText().toString();
        password = this.passwordInput.getText().toString();
        // The username is checked before the password, so when both are empty only the username
        // toast appears. Input is not trimmed, so a single space passes.
        if (username.isEmpty()) {
            Toast.makeText(host, "please enter your username.", Toast.LENGTH_LONG).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(host, "please enter your password.", Toast.LENGTH_LONG).show();
            return;
        }
        // Cancelling any earlier call keeps at most one login request in flight.
        if (this.pendingCall != null) {
            this.pendingCall.cancel();
            this.pendingCall = null;
        }
        // hideProgressAndEnableLogin is the method in this class that turns the button back on.
        if (this.loginButton != null) {
            this.loginButton.setEnabled(false);
        }
        host.showProgressDialog(host.createProgressDialog("Please wait..."));
        App.logKillSwitch("attempt to login.");
        VpnSessionManager apiClient = ApiHolder.instance;
        MultiTypeHandler handler = new MultiTypeHandler(18, this);
        App.logKillSwitch("attempting NIMBUS login");
        // A new Retrofit instance is built for each attempt, using the base URL from
        // resolveApiBaseUrl and Gson conversion.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(VpnSessionManager.resolveApiBaseUrl());
        Gson gson = new Gson();
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        OkHttpClient httpClient = apiClient.httpClient;
        ParallelDnsResolver dnsResolver = apiClient.dnsResolver;
        // reading the field makes sure the throttle class is initialized
        Semaphore loginPermits = LoginRetryInterceptor.loginLock;
        // Requests go through LoginDns, which wraps the session manager's shared HTTP client and
        // DNS resolver.
        builder.callFactory(new LoginDns(httpClient, dnsResolver));
        // Response callbacks are posted to the session manager's main handler instead of
        // Retrofit's default executor.
        builder.callbackExecutor(apiClient.mainHandler::post);
        Call call = ((ApiService) builder.build().create(ApiService.class))
                .fetchServerListAck(username, password, AppHelpers.getOrCreateUuid(), AppHelpers.getDeviceModel(), AppHelpers.getOrCreateDeviceToken(), 2);
        // The callback receives the session manager, the result handler and both credentials. The
        // call is stored afterwards so onDestroyView or the next attempt can cancel it.
        call.enqueue(new FallbackDnsResolver(apiClient, handler, username, password));
        this.pendingCall = call;
    }

    @Override
    public final void onClick(View view) {
        // Clicks that arrive after teardown, or before the fragment is added, are ignored.
        if (!this.destroyed && this.isAdded()) {
            if (view == this.loginButton) {
                this.attemptLogin();
            } else if (view == this.purchaseLayout) {
                // Uses the weakly held activity first and falls back to the current activity only
                // if it is a SplashActivity. Anything else ends the click.
                SplashActivity activity = (SplashActivity) this.activityRef.get();

                if (activity == null) {
                    FragmentActivity host = this.getActivity();
                    if (host instanceof SplashActivity) {
                        activity = (SplashActivity) host;
                    } else {
                        activity = null;
                    }
                }
                if (activity == null) {
                    return;
                }

                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                // The tag lookup stops repeated taps from stacking several purchase sheets, and
                // canShowDialog must also allow showing one.
                if (activity.canShowDialog(fragmentManager) &&
                        fragmentManager.findFragmentByTag("purchase_dialog_fragment") == null) {
                    PurchaseSheet purchaseSheet = new PurchaseSheet();
                    purchaseSheet.show(fragmentManager, "purchase_dialog_fragment");
                }
            }
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;

        // Cleared here because the same fragment instance can create a new view after
        // onDestroyView has set the flag.
        this.destroyed = false;
        root = inflater.inflate(R.layout.sheet_login, container, false);
        this.purchaseLayout = root.findViewById(R.id.linear_layout_purchase);
        this.usernameInput = root.findViewById(R.id.edit_text_user_name);
        this.passwordInput = root.findViewById(R.id.edit_text_password);
        this.loginButton = root.findViewById(R.id.btn_login);
        this.loginButton.setOnClickListener(this);
        this.purchaseLayout.setOnClickListener(this);
        return root;
    }
}
