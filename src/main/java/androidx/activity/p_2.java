package androidx.activity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.abt.AbtException;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicMarkableReference;

import app.adapters.CountryAdapter;
import app.adapters.PerAppAdapter;
import app.adapters.ResidentialAdapter;
import app.adapters.ServerItem;
import component.DeferredProvider;
import component.ProviderSet;
import concurrent.SerialRunner;
import app.config.AppInfo;
import app.core.KeyBuilder;
import crash.CrashController;
import crash.CrashHandler;
import crash.CrashReporter;
import app.dispatch2.Dispatcher;
import display.ExperimentUpdater;
import dns.DnsLog;
import exec.WorkerPool;
import executors.PrioritizedFactory;
import executors.ResultFuture;
import experiments.ExperimentInfo;
import future.SettableResult;
import inject.SourceHandler;
import inject.ValueSource;
import logging.LogUtil;
import app.messaging.ConfigHolder;
import messaging.IntentHandler;
import messaging.MessageClient;
import messaging.ResponseProvider;
import metadata.UserState;
import model.ErrorEvent;
import model.Texts;
import proto.ExperimentPayload;
import recycler.ChangeNotifier;
import reports.ReportSender;
import app.residential.TrafficQuota;
import runtime.TransportHost;
import runtime.TransportTarget;
import app.probe.RefreshCallback;
import app.probe.ServerScanner;
import app.probe.TrackedProbeTask;
import session.SessionEntry;
import app.sheets.AccountSheet;
import app.sheets.CountrySelectSheet;
import app.sheets.PerAppSheet;
import support.EventPersister;
import support.TextStyler;
import tasks.TaskSource;
import transport.Urgency;

/**
 * One Runnable for many jobs: kind l picks the case, which casts m and n to the types that case
 * expects; pairing a kind with other operand types fails with ClassCastException.
 */
public final class p_2 implements Runnable {
    public final int l;
    public final Object n;
    public final Object m;

    /**
     * Fixed to kind 19: report error n as a non-fatal event through reporter m.
     */
    public p_2(CrashReporter reporter, Throwable error) {
        l = 19;
        Map map = Collections.EMPTY_MAP;
        this.m = reporter;
        this.n = error;
    }

    public p_2(int kind, Object target, Object payload) {
        this.l = kind;
        this.m = target;
        this.n = payload;
    }

    /**
     * Under the set's lock, a source is queued while resolved is still null and otherwise its
     * value is added at once, so the check and the add cannot interleave with another thread
     * holding that lock.
     */
    private final void a() {
        ProviderSet set = (ProviderSet) m;
        ValueSource source = (ValueSource) n;
        synchronized (set) {
            if (set.resolved == null) {
                set.providers.add(source);
                return;
            }
            set.resolved.add(source.get());
        }
    }

    private final void b() {
        CrashReporter reporter = (CrashReporter) m;
        String userId = (String) n;
        UserState state = reporter.controller.metadata;
        // The id is capped via Texts.limit at 1024 before comparing, so an overlong id that
        // matches after capping counts as unchanged.
        String limited = Texts.limit(1024, userId);
        synchronized ((AtomicMarkableReference) state.userId) {
            String current = (String) ((AtomicMarkableReference) state.userId).getReference();
            boolean unchanged = limited == null ? current == null : limited.equals(current);
            // An unchanged id, including null to null, returns without scheduling the background
            // write.
            if (unchanged) {
                return;
            }
            ((AtomicMarkableReference) state.userId).set(limited, true);
        }
        ((WorkerPool) state.executors).background.submit(new k_2(21, state));
    }

    @Override
    public final void run() {
        int kind = l;
        switch (kind) {
            case 0:
                q_2 caller = (q_2) m;
                k0 callback = (k0) n;
                final int discarded = q_2.D;
                // Same hookup as the main-thread branch of o_2 kind 2.
                caller.l.a(new h(callback, caller));
                return;
            case 1:
                JobService caller1 = (JobInfoSchedulerService) m;
                JobParameters callback1 = (JobParameters) n;
                int jobId = JobInfoSchedulerService.l;
                // false tells the scheduler not to reschedule this job.
                caller1.jobFinished(callback1, false);
                return;

            case 2:
                IntentHandler handler = (IntentHandler) this.m;
                handler.handle((Intent) this.n);
                return;

            case 3:
                final ResponseProvider provider = (ResponseProvider) this.m;
                final TaskSource taskCompletionSource = (TaskSource) this.n;
                try {
                    // A failing fetch fails the task instead of escaping this runnable.
                    taskCompletionSource.setResult(provider.fetch());
                } catch (Exception e) {
                    taskCompletionSource.task.fail(e);
                }
                return;

            case 4:
                final ResidentialManager target = (ResidentialManager) this.m;
                final ConfigHolder creatingTask = (ConfigHolder) this.n;
                target.pendingRunnable = null;
                // Acts only if creatingTask is still the pending job; a newer job is left running.
                // pendingRunnable is cleared either way.
                if (target.pendingJob == creatingTask) {
                    creatingTask.cancel();
                    target.pendingJob = null;
                    target.stale = true;
                    target.notifyObservers();
                    target.scheduleNextRefresh();
                }
                return;
            case 5:
                SerialRunner handler1 = (SerialRunner) this.m;
                Runnable runnable = (Runnable) this.n;
                try {
                    runnable.run();
                } finally {
                    handler1.scheduleNext();
                }

                return;
            case 6:
                TextStyler styler = (TextStyler) m;
                Typeface typeface = (Typeface) n;
                styler.applyTypeface(typeface);
                return;
            case 7:
                DeferredProvider deferred = (DeferredProvider) m;
                ValueSource source = (ValueSource) n;
                // provide may run once; the pending handler is swapped out under the lock and then
                // called outside it with the new source.
                if (deferred.delegate == DeferredProvider.EMPTY) {
                    SourceHandler pendingHandler;
                    synchronized (deferred) {
                        pendingHandler = deferred.handler;
                        deferred.handler = null;
                        deferred.delegate = source;
                    }
                    pendingHandler.handle(source);
                } else {
                    DnsLog.fail("provide() can be called only once.");
                }
                return;
            case 8:
                this.a();
                return;
            case 9:
                PrioritizedFactory factory = (PrioritizedFactory) this.m;
                Runnable task = (Runnable) this.n;
                // Priority and StrictMode policy apply to the current thread before the task runs;
                // a null policy keeps the thread's existing one.
                android.os.Process.setThreadPriority(factory.priority);
                StrictMode.ThreadPolicy policy = factory.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                task.run();
                return;
            case 10:
                Callable callable = (Callable) this.m;
                Dispatcher dispatcher = (Dispatcher) this.n;
                SettableResult future = (ResultFuture) dispatcher.target;
                // Exactly one of set or setException completes the future.
                try {
                    Object value = callable.call();
                    future.set(value);
                    return;
                } catch (Exception e) {
                    future.setException(e);
                    return;
                }
            case 11:
                KeyBuilder builder = (KeyBuilder) this.m;
                SessionEntry entry = (SessionEntry) this.n;
                ResidentialAdapter adapter = ((AccountSheet) builder.owner).sessionAdapter;
                ArrayList items = adapter.items;
                ChangeNotifier notifier = adapter.notifier;

                int index = items.indexOf(entry);
                if (index != -1) {
                    adapter.items.remove(index);
                    notifier.notifyRemoved(index, 1);
                    // Rows after the removed one shift up, so everything from index to the end is
                    // rebound: removing index 2 of 5 leaves 4 items and rebinds 2 rows.
                    notifier.notifyChanged(index, adapter.items.size() - index, null);
                }
                return;
            case 12:
                PerAppSheet caller7 = (PerAppSheet) m;
                Context perAppSheetContext = (Context) n;
                // The app scan is slow, so destroyed and interrupt are checked before and after
                // it; a null context does nothing.
                if (perAppSheetContext != null) {
                    if (caller7.destroyed) {
                        return;
                    } else if (Thread.currentThread().isInterrupted()) {
                        return;
                    } else {
                        java.util.ArrayList list = new java.util.ArrayList();
                        // 128 is GET_META_DATA. Only launchable apps other than this one are
                        // listed.
                        List installedApps = perAppSheetContext.getPackageManager().getInstalledApplications(128);
                        int i = 0;
                        while (i < installedApps.size()) {
                            ApplicationInfo info = (ApplicationInfo) installedApps.get(i);
                            if (!info.packageName.equals(perAppSheetContext.getPackageName()) && perAppSheetContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                                AppInfo item = new AppInfo();
                                item.label = "";
                                item.packageName = "";
                                item.label = info.loadLabel(perAppSheetContext.getPackageManager()).toString();
                                item.packageName = info.packageName;
                                item.icon = info.loadIcon(perAppSheetContext.getPackageManager());
                                list.add(item);
                            }
                            i += 1;
                        }
                        if (caller7.destroyed) {
                            return;
                        } else if (Thread.currentThread().isInterrupted()) {
                            return;
                        } else {
                            Collections.sort(list, caller7);
                            // The sorted copy is handed to the main thread as kind 13.
                            ArrayList callback7 = new ArrayList(list);
                            caller7.mainHandler.post(new p_2(13, caller7, callback7));
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 13:
                PerAppSheet callback5 = (PerAppSheet) m;
                ArrayList arrayList = (ArrayList) n;
                boolean isDestroyed = callback5.destroyed;
                // Results apply only while the sheet is alive, attached and every view exists;
                // destroyed and appList are checked again after filtering.
                if (!isDestroyed && callback5.isAttached()) {
                    View rootView = callback5.rootView;
                    if (rootView != null) {
                        if (callback5.appList != null) {
                            if (callback5.loadingLayout != null) {
                                if (callback5.contentLayout != null) {
                                    if (callback5.searchInput != null) {
                                        callback5.allApps = arrayList;
                                        Context context = rootView.getContext();
                                        String query = callback5.searchInput.getText().toString();
                                        // The list is filtered by the current search text so a
                                        // query typed during loading still applies.
                                        java.util.ArrayList filteredApps = callback5.filterApps(query);
                                        isDestroyed = callback5.destroyed;
                                        if (!isDestroyed && callback5.appList != null) {
                                            if (callback5.loadingLayout != null) {
                                                if (callback5.contentLayout != null) {
                                                    callback5.adapter = new PerAppAdapter(context, filteredApps, callback5.allApps);
                                                    callback5.appList.setAdapter(callback5.adapter);
                                                    // 8 is View.GONE and 0 is View.VISIBLE.
                                                    callback5.loadingLayout.setVisibility(8);
                                                    callback5.appList.setVisibility(0);
                                                    callback5.contentLayout.setVisibility(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case 14:
                CountrySelectSheet caller9 = (CountrySelectSheet) m;
                String stagedTab = (String) n;
                // Without a sheetView the change is dropped.
                if (caller9.sheetView != null) {
                    // A null tab or "username" shows the residential panel with an unknown quota
                    // and not ready; any other tab resets the country list.
                    if (stagedTab == null || stagedTab.equals("username")) {
                        caller9.residentialEnabled = true;
                        caller9.residentialReady = false;
                        caller9.panelState = TrafficQuota.unknownQuota();
                        caller9.residentialPanel
                            .show(caller9.panelState);
                    } else {
                        caller9.resetCountries();
                    }
                    caller9.updateTabPanels();
                    if (caller9.countryList != null) {
                        caller9.loadCountries();
                    }
                }
                return;
            case 15:
                TrackedProbeTask caller10 = (TrackedProbeTask) m;
                k_2 callback9 = (k_2) n;
                if (caller10.state.get() == 1) {
                    callback9.run();
                }
                return;
            case 16:
                ServerScanner caller11 = (ServerScanner) this.m;
                RefreshCallback refreshCallback = (RefreshCallback) this.n;
                if (!caller11.cancelled) {
                    refreshCallback.refresh();
                }
                return;
            case 17:
                CrashController flagController = (CrashController) this.m;
                String flagName = (String) this.n;
                flagController.setFlag(flagName, Boolean.FALSE);
                return;
            case 18:
                this.b();
                return;
            case 19:
                CrashReporter caller16 = (CrashReporter) m;
                Throwable earlyEntrySet = (Throwable) n;
                Map entrySet = Collections.EMPTY_MAP;

                CrashController destination = caller16.controller;
                Thread thread = Thread.currentThread();
                long timestamp = System.currentTimeMillis();

                CrashHandler exceptionHandler = destination.handler;
                // No non-fatal is written while the handler is handling an exception.
                if (exceptionHandler != null && exceptionHandler.handlingException.get() == true) {

                } else {
                    // Events carry whole seconds: 12345 ms becomes 12 s.
                    long seconds = timestamp / 1000;
                    String openSessionId = destination.currentSessionId();
                    // Without an open session the error is only logged as a warning.
                    if (openSessionId == null) {
                        Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", (Throwable) null);
                    } else {
                        // The event is built with an empty custom-key map.
                        ErrorEvent event = new ErrorEvent(openSessionId, seconds, entrySet);
                        EventPersister persister = destination.persister;
                        String tag = "FirebaseCrashlytics";
                        String message = "Persisting non-fatal event for session ".concat(openSessionId);
                        // 2 is Log.VERBOSE, so the message is built but logged only when verbose
                        // logging is on for the tag.
                        if (Log.isLoggable(tag, 2)) {
                            Log.v(tag, message, (Throwable) null);
                        }
                        persister.persist(earlyEntrySet, thread, "error", event, false);
                    }
                }
                return;
            case 20:
                ExperimentUpdater updater = (ExperimentUpdater) this.m;
                ExperimentPayload payload = (ExperimentPayload) this.n;
                try {
                    String logMessage = "Updating active experiment: " + payload.toString();
                    LogUtil.debug(logMessage);
                    ExperimentInfo experimentInfo = new ExperimentInfo(payload.name(), payload.variant(), payload.trigger(), new Date(payload.startMillis()), payload.timeout(), payload.lifetime());
                    updater.experimentRegistry.activate(experimentInfo);
                    return;
                } catch (AbtException e) {
                    // An AbtException is logged and swallowed.
                    Log.e("FIAM.Headless", "Unable to set experiment as active with ABT, missing analytics?\n" + e.getMessage());
                    return;
                }
            case 21:
                ReportSender sender = (ReportSender) this.m;
                CountDownLatch latch = (CountDownLatch) this.n;
                try {
                    MessageClient client = sender.client;
                    Urgency urgency = Urgency.HIGHEST;
                    TransportTarget prioritized = ((TransportTarget) client.transport).withUrgency(urgency);
                    TransportHost.instance().uploader.upload(prioritized, 1);
                } catch (Exception ignored) {
                    // Best effort; the latch is released either way.
                }
                latch.countDown();
                return;
            case 22:
                CountryAdapter adapter1 = (CountryAdapter) this.m;
                ServerScanner serverStore = (ServerScanner) this.n;
                // Ignored when destroyed, given null, or given the current store.
                if (!adapter1.destroyed && serverStore != null && (serverStore != adapter1.serverStore)) {
                    if (adapter1.serverStore != serverStore) {
                        // The adapter leaves the old store's listeners before joining the new one,
                        // so it hears from one store at a time; addIfAbsent prevents a duplicate
                        // entry.
                        adapter1.serverStore.listeners.remove(adapter1);
                        adapter1.serverStore = serverStore;
                        serverStore.listeners.addIfAbsent(adapter1);
                        adapter1.selectionPending = false;
                    }
                    adapter1.reload();
                }
                return;
            default:
                CountryAdapter adapter2 = (CountryAdapter) this.m;
                HashMap resolvedHosts = (HashMap) this.n;

                if (adapter2.destroyed) {
                    return;
                } else {
                    // New results are merged into the adapter's map; only rows whose country is
                    // among them are rebound, passing "flag" as the payload.
                    adapter2.resolvedHosts.putAll(resolvedHosts);
                    int position = 0;
                    while (position < adapter2.itemCount()) {
                        if (resolvedHosts.containsKey(((ServerItem) adapter2.itemAt(position)).country)) {
                            adapter2.notifier.notifyChanged(position, 1, "flag");
                        }
                        position++;
                    }
                    return;
                }
        }
    }
}
