// Holds the library members of app.dispatch2.MultiTypeHandler moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by the moved members
import binder.BaseProxy;
import binder.ParcelUtil;
import binder.ResultStub;
import binder.ServiceApi;
import binder.ServiceClient;
import binder.ServiceProxy;
import bindings.BindingSource;
import checks.Failures;
import clients.BaseClient;
import compat.MenuHolder;
import completion.TaskSource;
import components.BindingComponent;
import crashcore.BreadcrumbSink;
import crashcore.BreadcrumbWriteTask;
import crashcore.CrashCore;
import display.MessageDisplay;
import display.MessageWindow;
import handlers.DisplayCallbackHandler;
import inject.SingletonSource;
import menu.MenuEntry;
import messaging.DismissType;
import modules.DisplayModule;
import modules.ModuleSource;
import overlay.DisplayLog;
import params.RequestParcel;
import providers.ValueSource;
import report.SessionReport;
import result.LaunchResult;
import support.GenericHolder;
import telemetry.Telemetry;
import tracking.TrackedFragment;
import viewmodel.CreationInputs;
import viewmodel.InitializerEntry;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Window;
import androidx.fragment.app.e0_2;
import androidx.fragment.app.h0_2;
import androidx.lifecycle.j0_2;
import androidx.lifecycle.l0_2;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.firebase.crashlytics.ndk.g_2;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

// kind 5 constructor (FirebaseMessaging com.google.android.gms.appid preference store)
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

// eventToJson (Crashlytics analytics breadcrumbs)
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

// cacheFileName / cacheDir / writeTempCacheFile (Lottie network cache)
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

// log (telemetry listener)
    @Override
    public void log(String tag, int offset, Throwable throwable, byte[] bytes, Map metadata) {
        ((Telemetry) this.target).record(tag, offset, throwable, bytes, metadata);
    }

// accept (GMS binder IPC, kind 4)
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

// b (ViewModel factory)
    @Override // androidx.lifecycle.n0_2
    public l0_2 b(Class modelClass) {
        // The factory works only through q with creation extras. This form always throws.
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

// onMenuModeChanged (appcompat menu callback)
    @Override
    public void onMenuModeChanged(MenuEntry item, boolean closing) {
        ((MenuHolder) this.target).closePanels(item);
    }

// getFilesDirPath (Crashlytics NDK files)
    @Override
    public File getFilesDirPath() {
        return ((g_2) this.target).d;
    }

// getCacheFilesPath (Crashlytics NDK files)
    @Override
    public File getCacheFilesPath() {
        return ((g_2) this.target).f;
    }

// dismissFragment (FIAM message display)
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

// onResult (kind 2 FragmentManager intent sender / ProxyBillingActivityV2)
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

// getCrashlyticsPath (Crashlytics NDK files)
    @Override
    public File getCrashlyticsPath() {
        return ((g_2) this.target).e;
    }

// setEventReceiver (Crashlytics breadcrumbs)
    @Override
    public void setEventReceiver(BreadcrumbSink handler) {
        String tag = "FirebaseCrashlytics";
        // Replaces any earlier receiver. Passing null makes onEvent drop events.
        this.target = handler;

        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Registered Firebase Analytics event receiver for breadcrumbs", null);
        }
    }

// getCrashDetails / getNdkDirPath (Crashlytics NDK files)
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

// onMenuOpened (appcompat menu callback)
    @Override
    public boolean onMenuOpened(MenuEntry item) {
        Window.Callback callback = ((MenuHolder) this.target).window.getCallback();
        if (callback != null) {
            // 108 is Window.FEATURE_ACTION_BAR.
            callback.onMenuOpened(108, item);
        }
        return true;
    }

// onEvent (Crashlytics breadcrumbs)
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

// getCrashlyticsLogPath (Crashlytics NDK files)
    @Override
    public File getCrashlyticsLogPath() {
        return ((g_2) this.target).c;
    }

// q (ViewModel factory with creation extras)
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

// getSessionPath (Crashlytics NDK files)
    @Override
    public File getSessionPath() {
        return ((g_2) this.target).b;
    }

// createDependencies (FIAM dagger component)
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

// toString (kind 21 tracked fragment)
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

// clearPrefs (FirebaseMessaging store, kind 5)
    public synchronized void clearPrefs() {
        ((SharedPreferences) this.target).edit().clear().commit();
    }

// refreshFragment (fragment.app.t_2)
    public void refreshFragment() {
        ((androidx.fragment.app.t_2) this.target).r.N();
    }

// constructor (ServiceApi, RequestParcel), kind 4
    public MultiTypeHandler(ServiceApi api, RequestParcel params) {
        kind = 4;
        target = params;
    }

// constructors (boolean) kind 3, (int), (EditText) kind 15, no caller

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

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import analytics.AnalyticsReceiver;
import breadcrumbs.BreadcrumbRegistrar;
import crashfiles.SessionFileProvider;
import menu.MenuCallback;
import overlay.DismissListener;
import remote.BinderCall;
import result.ResultCallback;
import telemetry.TelemetryListener;
import tracking.TreeNode;
import androidx.lifecycle.n0_2;
import com.google.android.gms.internal.play_billing.p_2;
import com.google.android.gms.internal.play_billing.w_2;
        implements ResultCallback, BinderCall, SessionFileProvider, ApiCallback, MenuCallback, DismissListener,
        com.android.billingclient.api.b_2, TreeNode, BreadcrumbRegistrar, AnalyticsReceiver, n0_2, TelemetryListener {
