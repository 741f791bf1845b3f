package app.dispatch2;

import actions.ActionDispatcher;
import app.adapters.ItemDiffCallback;
import app.adapters.ResidentialAdapter;
import analytics.AnalyticsReceiver;
import api.ApiCall;
import api.ApiCallback;
import api.ApiResponse;
import binder.BaseProxy;
import binder.ParcelUtil;
import binder.ResultStub;
import binder.ServiceApi;
import binder.ServiceClient;
import binder.ServiceProxy;
import bindings.BindingSource;
import breadcrumbs.BreadcrumbRegistrar;
import app.callbacks.MultiDispatcher;
import checks.Failures;
import clients.BaseClient;
import compat.MenuHolder;
import completion.TaskSource;
import components.BindingComponent;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import crashcore.BreadcrumbSink;
import crashcore.BreadcrumbWriteTask;
import crashcore.CrashCore;
import crashfiles.SessionFileProvider;
import dialogs.SessionDialog;
import diff.DiffCalculator;
import diff.DiffOutcome;
import display.MessageDisplay;
import display.MessageWindow;
import handlers.DisplayCallbackHandler;
import http.HttpClient;
import http.HttpClientBuilder;
import http.RawResponse;
import httputil.DurationUtil;
import inject.SingletonSource;
import menu.MenuCallback;
import menu.MenuEntry;
import messaging.DismissType;
import modules.DisplayModule;
import modules.ModuleSource;
import overlay.DismissListener;
import overlay.DisplayLog;
import params.RequestParcel;
import providers.ValueSource;
import purchases.ValidationResponse;
import remote.BinderCall;
import report.SessionReport;
import result.LaunchResult;
import result.ResultCallback;
import app.activity.BaseVpnActivity;
import app.sheets.AccountSheet;
import app.sheets.LoginSheet;
import app.sheets.PurchaseSheet;
import sheets.SessionOkListener;
import support.GenericHolder;
import telemetry.Telemetry;
import telemetry.TelemetryListener;
import tokens.TokenListResponse;
import tracking.TrackedFragment;
import tracking.TreeNode;
import app.ui.SortComparator;
import viewmodel.CreationInputs;
import viewmodel.InitializerEntry;
import app.adapter.TaggedWrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.e0_2;
import androidx.fragment.app.h0_2;
import androidx.lifecycle.j0_2;
import androidx.lifecycle.l0_2;
import androidx.lifecycle.n0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.p_2;
import com.google.android.gms.internal.play_billing.w_2;
import com.google.firebase.crashlytics.ndk.g_2;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

// Callback and helper object whose role is selected by kind; target holds the object it works on.
public final class MultiTypeHandler
        implements ResultCallback, BinderCall, SessionFileProvider, ApiCallback, MenuCallback, DismissListener,
        com.android.billingclient.api.b_2, TreeNode, BreadcrumbRegistrar, AnalyticsReceiver, n0_2, TelemetryListener {

    // Selects which role this instance plays.
    public final int kind;

    // Object the selected role works on.
    public Object target;

    // Messaging preference store; clears stored state when the app was restored from a backup.
    public MultiTypeHandler(Context context) {
        kind = 5;
        // The messaging preference store becomes the target, so clearPrefs can later cast it back.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        target = sharedPreferences;
        File noBackupFilesDir = context.getNoBackupFilesDir();
        // Files in the no-backup directory are not restored from a backup. A missing marker with a
        // non-empty store therefore means the preferences came back from a restore.
        File file = new File(noBackupFilesDir, "com.google.android.gms.appid-no-backup");
        if (!file.exists()) {
            try {
                // createNewFile is true only for the call that created the marker, so the restore
                // check runs once per install or restore.
                if (file.createNewFile()) {
                    boolean empty;
                    // Locks the same monitor as the synchronized clearPrefs.
                    synchronized (this) {
                        empty = sharedPreferences.getAll().isEmpty();
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state");
                        clearPrefs();
                    }
                }
            } catch (IOException e) {
                // Level 3 is Log.DEBUG. A failure to create the marker is only logged, and the
                // check is retried on the next construction.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
                }
            }
        }
    }

    // Serializes an analytics event into a JSON breadcrumb.
    public static String eventToJson(String event, Bundle bundle) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject parameters = new JSONObject();
        for (String key : bundle.keySet()) {
            // Bundle values are passed to the JSON object as they are.
            parameters.put(key, bundle.get(key));
        }
        jsonObject.put("name", event);
        jsonObject.put("parameters", parameters);
        return jsonObject.toString();
    }

    // Builds the cache file name for a URL; temporary files carry a ".temp" prefix before the extension.
    public static String cacheFileName(String url, CacheFileKind fileKind, boolean temporary) {
        StringBuilder builder = new StringBuilder("lottie_cache_").append(url.replaceAll("\\W+", ""));
        String extension = fileKind.extension;
        // The temporary name is ".temp" followed by the extension. A partly written file therefore
        // never carries the final name.
        return builder.append(temporary ? ".temp".concat(extension) : extension).toString();
    }

    public File cacheDir() {
        MultiDispatcher dispatcher = (MultiDispatcher) target;
        File file = new File(((Context) dispatcher.delegate).getCacheDir(), "lottie_network_cache");
        // A plain file at the directory path is deleted so that mkdirs can create the directory
        // there.
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // Copies the stream into a temporary cache file and closes the stream.
    public File writeTempCacheFile(String url, InputStream stream, CacheFileKind fileKind) throws IOException {
        String fileName = cacheFileName(url, fileKind, true);
        File file = new File(cacheDir(), fileName);
        // The outer finally closes the input stream even when opening the output file throws.
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = stream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                output.close();
            }
        } finally {
            stream.close();
        }
        return file;
    }

    @Override
    public void log(String tag, int offset, Throwable throwable, byte[] bytes, Map metadata) {
        ((Telemetry) this.target).record(tag, offset, throwable, bytes, metadata);
    }

    // Sends the request parcel to the remote service with a stub that completes the task.
    @Override
    public void accept(Object request, Object response) {
        BaseClient client = (ServiceClient) request;
        TaskSource taskSource = (TaskSource) response;
        // The stub completes the task when the remote result arrives.
        ResultStub stub = new ResultStub(taskSource, 2);
        BaseProxy proxy = (ServiceProxy) client.getService();
        RequestParcel params = (RequestParcel) this.target;
        Parcel parcel = Parcel.obtain();
        // Write order must match what the service reads: token, callback binder, the int 1, then
        // the parameters.
        parcel.writeInterfaceToken(proxy.descriptor);
        int marker = ParcelUtil.marker;
        parcel.writeStrongBinder(stub);
        parcel.writeInt(1);
        params.writeToParcel(parcel, 0);
        // Transaction code 3 selects the remote method.
        proxy.transact(parcel, 3);
    }

    @Override // androidx.lifecycle.n0_2
    public l0_2 b(Class modelClass) {
        // The factory works only through q with creation extras. This form always throws.
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @Override
    public void onMenuModeChanged(MenuEntry item, boolean closing) {
        ((MenuHolder) this.target).closePanels(item);
    }

    @Override
    public File getFilesDirPath() {
        return ((g_2) this.target).d;
    }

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
    public File getCacheFilesPath() {
        return ((g_2) this.target).f;
    }

    @Override
    public void dismissFragment() {
        MessageDisplay display = (MessageDisplay) this.target;
        MessageWindow messageWindow = display.messageWindow;

        // Callbacks hear an AUTO dismiss only when both a message and callbacks are present.
        if (messageWindow.message != null && messageWindow.callbacks != null) {
            DismissType type = DismissType.AUTO;
            DisplayCallbackHandler handler = (DisplayCallbackHandler) messageWindow.callbacks;
            handler.messageDismissed(type);
        }

        Activity activity = display.activity;
        DisplayLog.debug("Dismissing fiam");
        messageWindow.dismiss(activity);
        // Clearing both fields afterwards keeps a later dismiss from notifying the same callbacks
        // again.
        messageWindow.message = null;
        messageWindow.callbacks = null;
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

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 2: {
                LaunchResult launchResult = (LaunchResult) result;
                h0_2 fragmentManager = (h0_2) this.target;
                // Results are matched to launches first in, first out. An empty queue only logs a
                // warning.
                e0_2 launched = (e0_2) fragmentManager.C.pollFirst();

                if (launched == null) {
                    Log.w("FragmentManager", "No IntentSenders were started for " + this);
                } else {
                    String who = launched.l;
                    int requestCode = launched.m;
                    androidx.fragment.app.r_2 fragment = fragmentManager.c.j(who);

                    // A result for a fragment that can no longer be found is logged and dropped.
                    if (fragment == null) {
                        Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
                    } else {
                        fragment.w(requestCode, launchResult.resultCode, launchResult.data);
                    }
                }

                return;
            }
            default: {
                ProxyBillingActivityV2 proxy = (ProxyBillingActivityV2) this.target;
                LaunchResult launchResult = (LaunchResult) result;
                Intent intent = launchResult.data;
                int responseCode = com.google.android.gms.internal.play_billing.v_2.e(intent, "ProxyBillingActivityV2").a;
                ResultReceiver receiver = proxy.H;

                if (receiver != null) {
                    Bundle bundle;

                    // A null result intent sends a null bundle to the receiver.
                    if (intent == null) {
                        bundle = null;
                    } else {
                        bundle = intent.getExtras();
                    }

                    receiver.send(responseCode, bundle);
                }

                int resultCode = launchResult.resultCode;

                // -1 is Activity.RESULT_OK. Any other result code, or a nonzero response code, is
                // logged.
                if (resultCode != -1 || responseCode != 0) {
                    com.google.android.gms.internal.play_billing.v_2.h("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode " + resultCode + " and billing's responseCode: " + responseCode);
                }

                // The proxy activity is finished on every path.
                proxy.finish();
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

    @Override
    public File getCrashlyticsPath() {
        return ((g_2) this.target).e;
    }

    @Override
    public void setEventReceiver(BreadcrumbSink handler) {
        String tag = "FirebaseCrashlytics";
        // Replaces any earlier receiver. Passing null makes onEvent drop events.
        this.target = handler;

        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Registered Firebase Analytics event receiver for breadcrumbs", null);
        }
    }

    @Override
    public SessionReport getCrashDetails() {
        GenericHolder holder = ((g_2) this.target).a;

        // Returns null when no holder is set.
        if (holder != null) {
            return (SessionReport) holder.second;
        }
        return null;
    }

    @Override
    public File getNdkDirPath() {
        return (File) ((g_2) this.target).a.first;
    }

    @Override
    public boolean onMenuOpened(MenuEntry item) {
        Window.Callback callback = ((MenuHolder) this.target).window.getCallback();
        if (callback != null) {
            // 108 is Window.FEATURE_ACTION_BAR.
            callback.onMenuOpened(108, item);
        }
        return true;
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        BreadcrumbSink handler = (BreadcrumbSink) this.target;

        if (handler != null) {
            try {
                // The "$A$:" prefix marks the breadcrumb as an analytics event.
                String breadcrumb = "$A$:" + eventToJson(name, bundle);
                CrashCore core = handler.core;
                // The breadcrumb time is milliseconds since the core's start time. The write
                // itself runs on the common worker.
                long elapsed = System.currentTimeMillis() - core.startTime;
                core.workers.common.submit(new BreadcrumbWriteTask(core, elapsed, breadcrumb, 0));
            } catch (JSONException e) {
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null);
            }
        }
    }

    @Override
    public File getCrashlyticsLogPath() {
        return ((g_2) this.target).c;
    }

    @Override // androidx.lifecycle.n0_2
    public l0_2 q(Class modelClass, CreationInputs creationExtras) {
        InitializerEntry[] initializers = (InitializerEntry[]) this.target;
        Object found = null;
        int count = initializers.length;
        int index = 0;

        // Every initializer is scanned even after a match, so the last matching entry decides the
        // result.
        while (true) {
            if (index >= count) {
                if (found != null) {
                    return (l0_2) found;
                } else {
                    // With no match, Failures.fail runs and null is returned.
                    Failures.fail("No initializer set for given class ".concat(modelClass.getName()));
                    return null;
                }
            }

            InitializerEntry initializer = initializers[index];

            if (initializer.modelClass.equals(modelClass)) {
                j0_2 model = new j0_2();
                found = model;
            }

            ++index;
        }
    }

    @Override // com.android.billingclient.api.b_2
    public void r() {
        App.logKillSwitch("get pending purchase on billing service disconnected");
    }

    @Override
    public File getSessionPath() {
        return ((g_2) this.target).b;
    }

    // Builds the component whose bindings share the module sources.
    public BindingComponent createDependencies() {
        DisplayModule module = (DisplayModule) this.target;

        if (module == null) {
            // The module must be set before the component can be built.
            throw new IllegalStateException(DisplayModule.class.getCanonicalName() + " must be set");
        }

        BindingComponent component = new BindingComponent();
        // The sources are set on the component first because every binding below reads them back
        // from it. Sources zero and two are wrapped as singletons, while source one is shared
        // unwrapped.
        component.sourceZero = SingletonSource.of(new ModuleSource(module, 0));
        ValueSource sourceTwo = SingletonSource.of(new ModuleSource(module, 2));
        component.sourceTwo = sourceTwo;
        ModuleSource sourceOne = new ModuleSource(module, 1);
        component.sourceOne = sourceOne;
        ValueSource first = (ValueSource) component.sourceZero;
        // All four bindings share the same three sources and differ only in their index.
        component.bindingThree = SingletonSource.of(new BindingSource(first, sourceTwo, sourceOne, 3));
        ValueSource second = (ValueSource) component.sourceZero;
        ValueSource secondLayout = (ValueSource) component.sourceTwo;
        ModuleSource secondConfig = (ModuleSource) component.sourceOne;
        component.bindingTwo = SingletonSource.of(new BindingSource(second, secondLayout, secondConfig, 2));
        ValueSource third = (ValueSource) component.sourceZero;
        ValueSource thirdLayout = (ValueSource) component.sourceTwo;
        ModuleSource thirdConfig = (ModuleSource) component.sourceOne;
        component.bindingZero = SingletonSource.of(new BindingSource(third, thirdLayout, thirdConfig, 0));
        ValueSource fourth = (ValueSource) component.sourceZero;
        ValueSource fourthLayout = (ValueSource) component.sourceTwo;
        ModuleSource fourthConfig = (ModuleSource) component.sourceOne;
        component.bindingOne = SingletonSource.of(new BindingSource(fourth, fourthLayout, fourthConfig, 1));
        return component;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 21:
                // Only kind 21 adds the fragment to the text.
                return super.toString() + "{fragment=" + (TrackedFragment) this.target + "}";
            default:
                return super.toString();
        }
    }

    public synchronized void clearPrefs() {
        ((SharedPreferences) this.target).edit().clear().commit();
    }

    public void refreshFragment() {
        ((androidx.fragment.app.t_2) this.target).r.N();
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

    public MultiTypeHandler(ServiceApi api, RequestParcel params) {
        kind = 4;
        target = params;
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

    public MultiTypeHandler(boolean value) {
        kind = 3;
        target = new AtomicBoolean(value);
    }

    public MultiTypeHandler(int kind) {
        // The target stays null until it is set later.
        this.kind = kind;
    }

    public MultiTypeHandler(EditText value) {
        kind = 15;
        target = new GenericHolder(value);
    }
}
