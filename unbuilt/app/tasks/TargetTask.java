// Library cases/members of app.tasks.TargetTask, moved out of the build (R8-merged library internals).
// Not compiled; kept for reference only.
// Their l, m and n are the fields kind, target and payload.

// imports used only by the moved cases/members
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.Log;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.abt.AbtException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicMarkableReference;
import component.DeferredProvider;
import component.ProviderSet;
import concurrent.SerialRunner;
import crash.CrashController;
import crash.CrashHandler;
import crash.CrashReporter;
import app.dispatch2.Dispatcher;
import display.ExperimentUpdater;
import dns.StateChecks;
import exec.WorkerPool;
import executors.PrioritizedFactory;
import executors.ResultFuture;
import experiments.ExperimentInfo;
import future.SettableResult;
import inject.SourceHandler;
import inject.ValueSource;
import logging.LogUtil;
import messaging.IntentHandler;
import messaging.MessageClient;
import messaging.ResponseProvider;
import metadata.UserState;
import model.ErrorEvent;
import model.Texts;
import proto.ExperimentPayload;
import reports.ReportSender;
import runtime.TransportHost;
import runtime.TransportTarget;
import support.EventPersister;
import support.TextStyler;
import tasks.TaskSource;
import transport.Urgency;

// constructor (kind 19, Crashlytics non-fatal)
    /**
     * Fixed to kind 19: report error n as a non-fatal event through reporter m.
     */
    public TargetTask(CrashReporter reporter, Throwable error) {
        // The kind is fixed at 19, so run sends this instance to the non-fatal case.
        l = 19;
        Map map = Collections.EMPTY_MAP;
        // m and n hold the reporter and the error that case 19 reads back.
        this.m = reporter;
        this.n = error;
    }

// a() (case 8, component ProviderSet)
    /**
     * Under the set's lock, a source is queued while resolved is still null and otherwise its
     * value is added at once, so the check and the add cannot interleave with another thread
     * holding that lock.
     */
    private final void a() {
        // m is the set and n the source. Whether the source is queued or resolved depends only on
        // set.resolved.
        ProviderSet set = (ProviderSet) m;
        ValueSource source = (ValueSource) n;
        synchronized (set) {
            // While resolved is null the source is only stored and get() is not called yet.
            if (set.resolved == null) {
                set.providers.add(source);
                return;
            }
            // Once resolved exists, source.get() runs under the set's lock. A slow get blocks
            // other threads waiting on that lock.
            set.resolved.add(source.get());
        }
    }

// b() (case 18, Crashlytics setUserId)
    private final void b() {
        // reporter.controller.metadata is the UserState whose marked userId the background task
        // reads.
        CrashReporter reporter = (CrashReporter) m;
        String userId = (String) n;
        UserState state = reporter.controller.metadata;
        // The id is capped via Texts.limit at 1024 before comparing, so an overlong id that
        // matches after capping counts as unchanged.
        String limited = Texts.limit(1024, userId);
        synchronized ((AtomicMarkableReference) state.userId) {
            String current = (String) ((AtomicMarkableReference) state.userId).getReference();
            // Example: an old id of "a" and a new id of "a" return early. An old null and a new
            // "b" mark the reference and schedule a write.
            boolean unchanged = limited == null ? current == null : limited.equals(current);
            // An unchanged id, including null to null, returns without scheduling the background
            // write.
            if (unchanged) {
                // Only a changed id goes on to set the marked reference. The write is then
                // submitted to the background executor as a PayloadTask of kind 21 carrying this
                // state.
                return;
            }
            ((AtomicMarkableReference) state.userId).set(limited, true);
        }
        ((WorkerPool) state.executors).background.submit(new app.tasks.PayloadTask(21, state));
    }

// case 0 (ComponentActivity back dispatcher)
            case 0:
                q_2 caller = (q_2) m;
                k0 callback = (k0) n;
                final int discarded = q_2.D;
                // Same hookup as the main-thread branch of o_2 kind 2.
                caller.l.a(new h(callback, caller));
                return;

// case 1 (datatransport JobInfoSchedulerService)
            case 1:
                /**
                 * m is the job service, and n holds the parameters of the job being finished.
                 */
                JobService caller1 = (JobInfoSchedulerService) m;
                JobParameters callback1 = (JobParameters) n;
                int jobId = JobInfoSchedulerService.l;
                // false tells the scheduler not to reschedule this job.
                caller1.jobFinished(callback1, false);
                return;

// case 2 (messaging IntentHandler)
            case 2:
                /**
                 * The intent is handled on whatever thread runs this task.
                 */
                IntentHandler handler = (IntentHandler) this.m;
                handler.handle((Intent) this.n);
                return;

// case 3 (messaging ResponseProvider / TaskSource)
            case 3:
                /**
                 * provider.fetch() runs synchronously on this thread. Its value or its exception
                 * settles the TaskSource.
                 */
                final ResponseProvider provider = (ResponseProvider) this.m;
                final TaskSource taskCompletionSource = (TaskSource) this.n;
                try {
                    // A failing fetch fails the task instead of escaping this runnable.
                    taskCompletionSource.setResult(provider.fetch());
                } catch (Exception e) {
                    // An Exception from fetch, or from setResult itself, is handed to the task's
                    // fail.
                    taskCompletionSource.task.fail(e);
                }
                return;

// case 5 (SerialRunner)
            case 5:
                /**
                 * scheduleNext is in a finally, so the runner moves on to its next item even when
                 * this runnable throws.
                 */
                SerialRunner handler1 = (SerialRunner) this.m;
                Runnable runnable = (Runnable) this.n;
                try {
                    runnable.run();
                } finally {
                    handler1.scheduleNext();
                }

                return;

// case 6 (TextStyler typeface)
            case 6:
                TextStyler styler = (TextStyler) m;
                Typeface typeface = (Typeface) n;
                /**
                 * applyTypeface runs on whatever thread executes this task.
                 */
                styler.applyTypeface(typeface);
                return;

// case 7 (component DeferredProvider)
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
                    // The handler is called outside the lock, so its work does not hold the
                    // provider's monitor.
                    pendingHandler.handle(source);
                } else {
                    // A second call reports through StateChecks.fail and leaves delegate and
                    // handler as they were.
                    StateChecks.fail("provide() can be called only once.");
                }
                return;

// case 8 (component ProviderSet)
            case 8:
                this.a();
                return;

// case 9 (PrioritizedFactory thread)
            case 9:
                PrioritizedFactory factory = (PrioritizedFactory) this.m;
                Runnable task = (Runnable) this.n;
                // Priority and StrictMode policy apply to the current thread before the task runs;
                // a null policy keeps the thread's existing one.
                android.os.Process.setThreadPriority(factory.priority);
                /**
                 * StrictMode.setThreadPolicy changes the current thread, so the policy and
                 * priority stay in effect for later tasks run on the same thread.
                 */
                StrictMode.ThreadPolicy policy = factory.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                task.run();
                return;

// case 10 (ResultFuture)
            case 10:
                Callable callable = (Callable) this.m;
                Dispatcher dispatcher = (Dispatcher) this.n;
                /**
                 * The dispatcher's target is the future that this call settles.
                 */
                SettableResult future = (ResultFuture) dispatcher.target;
                // Exactly one of set or setException completes the future.
                try {
                    // call() runs synchronously on the thread executing this task.
                    Object value = callable.call();
                    future.set(value);
                    return;
                } catch (Exception e) {
                    future.setException(e);
                    return;
                }

// case 17 (Crashlytics CrashController flag)
            case 17:
                CrashController flagController = (CrashController) this.m;
                String flagName = (String) this.n;
                /**
                 * The flag name comes from n, and the value written is always FALSE.
                 */
                flagController.setFlag(flagName, Boolean.FALSE);
                return;

// case 18 (Crashlytics setUserId)
            case 18:
                this.b();
                return;

// case 19 (Crashlytics non-fatal event)
            case 19:
                /**
                 * n is the throwable being reported. entrySet is the empty map used as the event's
                 * custom keys.
                 */
                CrashReporter caller16 = (CrashReporter) m;
                Throwable earlyEntrySet = (Throwable) n;
                Map entrySet = Collections.EMPTY_MAP;

                CrashController destination = caller16.controller;
                /**
                 * The thread and time are captured when this task runs, not when the error was
                 * raised.
                 */
                Thread thread = Thread.currentThread();
                long timestamp = System.currentTimeMillis();

                CrashHandler exceptionHandler = destination.handler;
                // No non-fatal is written while the handler is handling an exception.
                if (exceptionHandler != null && exceptionHandler.handlingException.get() == true) {

                } else {
                    // Events carry whole seconds: 12345 ms becomes 12 s.
                    long seconds = timestamp / 1000;
                    // A null session id means no session is open.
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
                        // persist receives the error, the captured thread, the type "error", the
                        // built event and false.
                        persister.persist(earlyEntrySet, thread, "error", event, false);
                    }
                }
                return;

// case 20 (FIAM/ABT experiment)
            case 20:
                ExperimentUpdater updater = (ExperimentUpdater) this.m;
                ExperimentPayload payload = (ExperimentPayload) this.n;
                try {
                    String logMessage = "Updating active experiment: " + payload.toString();
                    LogUtil.debug(logMessage);
                    // startMillis is wrapped in a Date, and the other payload fields are passed
                    // through as given.
                    ExperimentInfo experimentInfo = new ExperimentInfo(payload.name(), payload.variant(), payload.trigger(), new Date(payload.startMillis()), payload.timeout(), payload.lifetime());
                    // activate may throw AbtException, which is handled below. Other exceptions
                    // propagate out of run.
                    updater.experimentRegistry.activate(experimentInfo);
                    return;
                } catch (AbtException e) {
                    // An AbtException is logged and swallowed.
                    Log.e("FIAM.Headless", "Unable to set experiment as active with ABT, missing analytics?\n" + e.getMessage());
                    return;
                }

// case 21 (ReportSender transport)
            case 21:
                ReportSender sender = (ReportSender) this.m;
                CountDownLatch latch = (CountDownLatch) this.n;
                try {
                    // The client's transport is retargeted with Urgency.HIGHEST before the upload.
                    MessageClient client = sender.client;
                    Urgency urgency = Urgency.HIGHEST;
                    TransportTarget prioritized = ((TransportTarget) client.transport).withUrgency(urgency);
                    // upload receives the prioritized target and 1.
                    TransportHost.instance().uploader.upload(prioritized, 1);
                } catch (Exception ignored) {
                    // Best effort; the latch is released either way.
                }
                /**
                 * countDown runs after the try, so a thread waiting on the latch is released
                 * whether the upload succeeded or threw an Exception.
                 */
                latch.countDown();
                return;
