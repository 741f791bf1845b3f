// Library cases/members of app.tasks.PayloadTask, moved out of the build (R8-merged library internals).
// Not compiled; kept for reference only.

// imports used only by the moved cases/methods
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import session.SessionState;

import trace.TraceSections;

import tunnel.TunnelConnection;
import tunnel.TunnelEndpoint;
import tunnel.TunnelHandle;

// case 0 (androidx.activity l_2 report-fully-drawn executor)
            case 0: {
                // Each case casts the payload to the type its kind expects. A payload of any other
                // type throws ClassCastException before the case does anything.
                l_2 executor = (l_2) payload;
                // m is cleared only after run returns. If run throws, it stays set.
                Runnable pending = executor.m;
                // A null m makes this case do nothing, so once a run has succeeded and cleared m,
                // a repeat of the task has no effect.
                if (pending != null) {
                    pending.run();
                    executor.m = null;
                }
                return;
            }

// case 1 (androidx.activity r_2)
            case 1:
                /**
                 * The whole case is the static r_2.b call on the payload. It adds no logic of its
                 * own.
                 */
                r_2.b((r_2) payload);
                return;

// case 2 (emoji2 font loader)
            case 2: {
                // The loader's o is the monitor for its listener s. The early-exit check and both
                // notifications take it.
                androidx.emoji2.text.r_2 loader = (androidx.emoji2.text.r_2) payload;
                // Nothing is loaded if the listener was already cleared. The check is made under
                // the same lock that guards the callbacks.
                synchronized (loader.o) {
                    if (loader.s == null) {
                        return;
                    }
                }

                // Everything from the fetch to the success notification is in one try. Any
                // Throwable, including the RuntimeExceptions thrown below, ends in onFailed
                // followed by loader.b().
                try {
                    // loader.d() supplies the single font entry. Its resultCode decides whether to
                    // go on, and its uri is used to map the font file.
                    fonts.FontEntry font = loader.d();
                    // The load continues only for a resultCode of 0. For example, a code of 1
                    // throws "fetchFonts result is not OK. (1)", which the outer catch passes to
                    // onFailed.
                    int resultCode = font.resultCode;

                    if (resultCode == 2) {
                        synchronized (loader.o) {
                        }
                    }

                    // Any non-zero result aborts the load. The catch below reports it through
                    // onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    // metadataRepo is assigned only inside the inner try. Reaching the notify step
                    // therefore means it was built, because every earlier failure jumps to the
                    // catch.
                    shared.MetadataRepository metadataRepo;

                    try {
                        int traceLevel = tracing.TraceHelper.level;
                        // This is the outermost of the three trace sections. The outermost finally
                        // closes it after the typeface and metadata sections have ended.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.l;
                        // The single fetched entry is wrapped in a one-element array for
                        // createFromFonts, which also receives the context and 0.
                        fonts.FontEntry[] fontEntries = new fonts.FontEntry[]{font};
                        compat.TypefaceImpl typefaceImpl = typefaces.TypefaceFactory.impl;
                        // This section is the one ended by the finally right after
                        // createFromFonts.
                        TraceSections.begin("TypefaceCompat.createFromFontInfo");

                        Typeface typeface;
                        try {
                            typeface = typefaces.TypefaceFactory.impl.createFromFonts(context, fontEntries, 0);
                        } finally {
                            // Trace sections nest, so each endSection in a finally closes the
                            // section most recently begun, even when a step throws.
                            Trace.endSection();
                        }

                        // The buffer is mapped from the uri of the same font entry that produced
                        // the typeface.
                        MappedByteBuffer buffer = android.support.v4.media.session.a_2.l(loader.l, font.uri);
                        // Both the mapped file and the typeface are required. A missing one is
                        // reported as a load failure.
                        if (buffer == null || typeface == null) {
                            // The message is the same whichever of the two was missing, so
                            // onFailed cannot tell them apart.
                            throw new RuntimeException("Unable to open file.");
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            // MetadataReader.read parses the mapped buffer. If parsing throws, the
                            // exception passes through both finally blocks into the outer catch
                            // and is reported with onFailed.
                            metadataRepo = new shared.MetadataRepository(typeface, reader.MetadataReader.read(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    // The listener is read and called under the lock, so a listener cleared
                    // concurrently is not notified.
                    synchronized (loader.o) {
                        // s is read again under the lock instead of reusing the early check,
                        // because it may have been cleared while the font was loading.
                        loading.LoadCallback listener = loader.s;
                        if (listener != null) {
                            // onLoaded runs while loader.o is held. If it throws, the catch calls
                            // onFailed for the same load.
                            listener.onLoaded(metadataRepo);
                        }
                    }

                    // loader.b() is called both here and in the catch. Every attempt that passes
                    // the early check therefore ends with it exactly once.
                    loader.b();
                } catch (Throwable tr) {
                    synchronized (loader.o) {
                        loading.LoadCallback listener = loader.s;
                        if (listener != null) {
                            // onFailed receives the original Throwable: a result-code error, a
                            // missing file or typeface, a parse failure, or an exception from
                            // onLoaded.
                            listener.onFailed(tr);
                        }
                    }
                    loader.b();
                }
                return;
            }

// case 3 (lifecycle process owner ON_PAUSE/ON_STOP)
            case 3: {
                // owner.q is the registry that receives both events. owner.m and owner.l are the
                // values compared with 0 below.
                androidx.lifecycle.b0_2 owner = (androidx.lifecycle.b0_2) payload;
                androidx.lifecycle.t_2 registry = owner.q;
                // ON_PAUSE is dispatched only when owner.m is 0. ON_STOP also needs n to be set,
                // so it never precedes ON_PAUSE within this task.
                if (owner.m == 0) {
                    // n records that ON_PAUSE has been dispatched, and the ON_STOP test reads it.
                    owner.n = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                // Example: with m at 0 and l at 0, ON_PAUSE then ON_STOP fire and o becomes true.
                // With m at 1, ON_STOP fires only if an earlier run already set n.
                if (owner.l == 0 && owner.n) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    // o is set only after ON_STOP has been dispatched to the registry.
                    owner.o = true;
                }
                return;
            }

// case 4 (emoji2 metadata repository)
            case 4: {
                // The repository is handed back to its own executor inside an IndexedRunnable with
                // index 1. The follow-up work runs there, not on the thread running this task.
                shared.MetadataRepository repository = (shared.MetadataRepository) payload;
                ((scheduling.TaskRunner) repository.executor).submit(new runnables.IndexedRunnable(1, repository));
                return;
            }

// case 5 (FirebaseMessaging prefs queue)
            case 5:
                /**
                 * The queued strings are joined and committed to preferences in saveJoinedStrings.
                 */
                saveJoinedStrings();
                return;

// case 6 (FirebaseMessaging intent timeout)
            case 6: {
                // work carries the intent being processed and the completion that this timeout
                // settles.
                shared.IntentWork work = (shared.IntentWork) payload;
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + work.intent.getAction() + " finishing.");
                // Completing with null ends the wait for this intent whether or not processing has
                // actually finished. Only the action of the intent appears in the warning.
                work.completion.complete(null);
                return;
            }

// case 7 (tasks result listeners)
            case 7:
                /**
                 * notifyResult sends the stored result to the success listeners or to
                 * notifyFailure.
                 */
                notifyResult();
                return;

// case 13 (activity recreate)
            case 13: {
                // An activity that is already finishing is left untouched on every API level.
                Activity activity = (Activity) payload;
                if (!activity.isFinishing()) {
                    // The handler, relaunch method, stop methods and fields all come from static
                    // state in ActivityRestarter. The method references are null-checked below
                    // before the reflective path is chosen.
                    Handler mainHandler = activities.ActivityRestarter.mainHandler;
                    Method relaunchMethod = activities.ActivityRestarter.relaunchMethod;
                    int apiVersion = Build.VERSION.SDK_INT;

                    // On API 28+, Activity.recreate() is sufficient.
                    if (apiVersion >= 28) {
                        activity.recreate();
                    } else {
                        // On API 26 and 27, a relaunch method is required. On every version below
                        // 28, either stop method must exist. Otherwise the plain recreate below is
                        // used.
                        if ((apiVersion != 26 && apiVersion != 27 || relaunchMethod != null)
                                && (activities.ActivityRestarter.stopMethod != null
                                || activities.ActivityRestarter.legacyStopMethod != null)) {
                            try {
                                // tokenField and threadField read the activity's token and
                                // activity thread by reflection. A null for either skips the
                                // reflective path and falls through to the plain recreate at the
                                // end.
                                Object token = activities.ActivityRestarter.tokenField.get(activity);
                                if (token != null) {
                                    Object activityThread = activities.ActivityRestarter.threadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        activities.RecreateCallbacks activityCallback =
                                                new activities.RecreateCallbacks(activity);
                                        // The same callbacks object goes to both posted d_2
                                        // runnables: first with the token, and later with the
                                        // application from the finally.
                                        application.registerActivityLifecycleCallbacks(activityCallback);
                                        // This runnable is posted, not run, so it executes on the
                                        // main handler's thread after the current work returns.
                                        mainHandler.post(new androidx.fragment.app.d_2(5, activityCallback, token));

                                        // Example: on SDK 26 or 27 the relaunch goes through
                                        // relaunchMethod. On SDK 24, with a stop method present,
                                        // the same setup runs and then activity.recreate() is
                                        // called inside the try.
                                        boolean relaunchThroughThread = apiVersion == 26 || apiVersion == 27;

                                        try {
                                            if (relaunchThroughThread) {
                                                // On API 26 and 27 the relaunch is requested from the activity thread
                                                Object[] relaunchArgs = new Object[]{
                                                        token,
                                                        null,
                                                        null,
                                                        0,
                                                        Boolean.FALSE,
                                                        null,
                                                        null,
                                                        Boolean.FALSE,
                                                        Boolean.FALSE
                                                };
                                                // relaunchMethod is invoked on the activity thread
                                                // object. If the call throws, the finally posts its
                                                // runnable first, and the outer catch then lets the
                                                // fallback recreate run.
                                                relaunchMethod.invoke(activityThread, relaunchArgs);
                                            } else {
                                                // Below API 26 the token, thread and callback setup
                                                // still happens. Only the recreate call itself is
                                                // the standard one.
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted from finally, so it runs whether or not the
                                            // relaunch call throws.
                                            mainHandler.post(new androidx.fragment.app.d_2(6, application, activityCallback));
                                        }
                                        // Returns so the fallback recreate below does not run a
                                        // second time.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // This line is reached when the method preconditions fail, the token or
                        // thread is null, or the reflective path threw. In the last case the
                        // second d_2 runnable has already been posted.
                        activity.recreate();
                    }
                }
                return;
            }

// case 14 (spring animation frame)
            case 14: {
                // The payload's dispatcher owner is the scheduler whose animations list and
                // delayedStartTimes map this frame walks.
                animation.AnimationScheduler scanner =
                        (animation.AnimationScheduler) ((animation.AnimationScheduler) payload).dispatcher.owner;
                // now is used as the frame time for every request. now2 is used only to test
                // delayed starts.
                long now = SystemClock.uptimeMillis();
                // activeRequests is the scheduler's live list, not a copy. Finished requests null
                // their own slots in it during this loop.
                ArrayList activeRequests = scanner.animations;
                long now2 = SystemClock.uptimeMillis();

                // Each non-null request is stepped at most once per frame, in list order.
                for (int i11 = 0; i11 < activeRequests.size(); i11++) {
                    animation.SpringAnimator request = (animation.SpringAnimator) activeRequests.get(i11);
                    // Finished requests leave null slots in the list. They are skipped here and
                    // compacted after the loop.
                    if (request == null) {
                        continue;
                    }

                    collection.ArrayMapLite delayedStarts = scanner.delayedStartTimes;
                    // endTime is the recorded start time of a delayed request. Requests with no
                    // entry are stepped at once.
                    Long endTime = (Long) delayedStarts.get(request);
                    if (endTime != null) {
                        // A delayed request waits until its start time has passed. Then its entry
                        // is dropped so the check is not repeated.
                        if (endTime >= now2) {
                            continue;
                        }
                        // Example: endTime 1000 with now2 at 1000 still waits, because the test is
                        // >=. At now2 1001 the entry is removed and the request steps in this same
                        // frame.
                        delayedStarts.remove(request);
                    }

                    long lastFrameTime = request.lastFrameTime;
                    // A frame time of 0 marks the first frame: only the time is recorded and the
                    // current value applied, with no spring step.
                    if (lastFrameTime == 0L) {
                        request.lastFrameTime = now;
                        request.applyValue(request.value);
                    } else {
                        request.lastFrameTime = now;
                        // The scale is read from the shared scheduler, so every request stepped in
                        // this frame uses the same value.
                        float durationScale = animation.SpringAnimator.getScheduler().durationScale;
                        // A duration scale of 0 makes the step as long as Integer.MAX_VALUE ms, so
                        // the spring lands at its end in one frame. Otherwise the elapsed time is
                        // divided by the scale: 32 ms at scale 0.5 becomes 64 ms.
                        long deltaT = durationScale == 0.0F
                                ? 2147483647L
                                : (long) ((now - lastFrameTime) / durationScale);
                        boolean endRequested = request.endRequested;
                        float pendingPosition = request.pendingPosition;
                        boolean finished;

                        // An end request jumps straight to the final position, with any pending
                        // target taking effect first.
                        if (endRequested) {
                            // Float.MAX_VALUE marks the absence of a pending target. Consuming a
                            // target resets pendingPosition to that marker.
                            if (pendingPosition != Float.MAX_VALUE) {
                                request.spring.finalPosition = pendingPosition;
                                request.pendingPosition = Float.MAX_VALUE;
                            }
                            request.value = (float) request.spring.finalPosition;
                            request.velocity = 0.0F;
                            request.endRequested = false;
                            finished = true;
                        } else {
                            animation.Spring spring = request.spring;
                            float value = request.value;
                            float velocity = request.velocity;
                            // When the target moved mid-animation, the first half of deltaT runs
                            // toward the old target and the second half toward the new one. For
                            // example, deltaT 17 gives two halves of 8, and the odd millisecond is
                            // dropped.
                            if (pendingPosition != Float.MAX_VALUE) {
                                long halfDelta = deltaT / 2L;
                                animation.SpringState midState = spring.advance(value, velocity, halfDelta);
                                animation.Spring target = request.spring;
                                // The target's finalPosition is switched between the two advance
                                // calls, so the first half runs toward the old target and the
                                // second half toward the new one.
                                target.finalPosition = request.pendingPosition;
                                request.pendingPosition = Float.MAX_VALUE;
                                animation.SpringState endState = target.advance(midState.value, midState.velocity, halfDelta);
                                request.value = endState.value;
                                request.velocity = endState.velocity;
                            } else {
                                // Example: a deltaT of 16 with no pending target advances the
                                // spring once by 16 ms from the current value and velocity.
                                animation.SpringState nextState = spring.advance(value, velocity, deltaT);
                                request.value = nextState.value;
                                request.velocity = nextState.velocity;
                            }

                            // Clamps the value to the finite float range before the settle test,
                            // so an overflowing step cannot leave it at an infinity.
                            float clamped = request.value = Math.min(request.value = Math.max(request.value, -3.4028235E38F), Float.MAX_VALUE);
                            float currentVelocity = request.velocity;
                            animation.Spring settled = request.spring;
                            // The animation finishes only when both velocity and distance to the
                            // final position are under their thresholds. It then snaps to the
                            // final position.
                            if (!(Math.abs(currentVelocity) < settled.velocityThreshold)
                                    || !(Math.abs(clamped - (float) settled.finalPosition) < settled.valueThreshold)) {
                                finished = false;
                            } else {
                                request.value = (float) request.spring.finalPosition;
                                request.velocity = 0.0F;
                                finished = true;
                            }
                        }

                        // The value is clamped again after the snap or the end jump. applyValue
                        // always receives a finite value, even if finalPosition lies outside the
                        // float range.
                        request.applyValue(request.value = Math.max(request.value = Math.min(request.value, Float.MAX_VALUE), -3.4028235E38F));

                        if (finished) {
                            // The end listeners are captured before the request is detached from
                            // the scheduler.
                            ArrayList listeners = request.endListeners;
                            // Clearing running and removing the delayed entry detach the request.
                            // Later frames skip its nulled slot.
                            request.running = false;
                            animation.AnimationScheduler owner = animation.SpringAnimator.getScheduler();
                            owner.delayedStartTimes.remove(request);
                            ArrayList ownerAnimations = owner.animations;
                            // The slot is set to null rather than removed, so indices in the loop
                            // over this same list stay valid. listDirty makes the pass below
                            // compact the list.
                            int index = ownerAnimations.indexOf(request);
                            if (index >= 0) {
                                ownerAnimations.set(index, null);
                                owner.listDirty = true;
                            }
                            // Resetting lastFrameTime to 0 makes a restarted request take the
                            // first-frame branch again instead of stepping across the idle gap.
                            request.lastFrameTime = 0L;
                            request.started = false;

                            for (int k10 = 0; k10 < listeners.size(); k10++) {
                                if (listeners.get(k10) != null) {
                                    com.google.gson.b_2.c();
                                    return;
                                }
                            }

                            // Nulls are removed back to front so that removal does not shift the
                            // indices still to be visited.
                            for (int k10 = listeners.size() - 1; k10 >= 0; k10--) {
                                if (listeners.get(k10) == null) {
                                    listeners.remove(k10);
                                }
                            }
                        }
                    }
                }

                if (scanner.listDirty) {
                    // Nulls are removed back to front so that each removal does not shift the
                    // indices still to be checked.
                    for (int i11 = activeRequests.size() - 1; i11 >= 0; i11--) {
                        if (activeRequests.get(i11) == null) {
                            activeRequests.remove(i11);
                        }
                    }

                    // When no animations remain on API 33 and later, the scale observer is
                    // unregistered.
                    if (activeRequests.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        scanner.scaleObserver.unregister();
                    }

                    // listDirty is cleared only after compaction, so the next frame compacts again
                    // only if another request finishes.
                    scanner.listDirty = false;
                }

                // The next frame is requested only while animations remain.
                if (activeRequests.size() > 0) {
                    // Each frame wraps the scheduler's frameRunnable in a new
                    // FrameCallbackAdapter, so this case runs again on the next Choreographer
                    // frame for as long as animations remain.
                    startup.ChoreographerHolder framePoster = scanner.framePoster;
                    PayloadTask frameRunnable = scanner.frameRunnable;
                    ((Choreographer) framePoster.choreographer).postFrameCallback(new animation.FrameCallbackAdapter(frameRunnable));
                }
                return;
            }

// case 15 (unresolved controllers.ViewRefresher)
            case 15:
                ((controllers.ViewRefresher) payload).refresh(true);
                return;

// case 16 (unresolved data.Repository)
            case 16:
                ((data.Repository) payload).sync();
                return;

// case 20 (SideSheetBehavior settle)

            case 20: {
                // tracker.posted is the flag that keeps the same tracker from being posted twice.
                sheets.SettleTracker tracker = (sheets.SettleTracker) payload;
                // The flag is cleared first so that continueSettling can post this tracker again.
                tracker.posted = false;
                SideSheetBehavior behavior = (SideSheetBehavior) tracker.behavior;
                drag.DragHelper dragHelper = behavior.t;
                // While dragHelper.settle() returns true, the tracker continues toward the same
                // targetState on another pass.
                if (dragHelper != null && dragHelper.settle()) {
                    tracker.continueSettling(tracker.targetState);
                } else if (behavior.s == 2) {
                    behavior.w(tracker.targetState);
                }
                return;
            }

// case 21 (Crashlytics userId flush)
            case 21:
                /**
                 * flushPending writes the user id only if it was marked as changed.
                 */
                flushPending();
                return;

// case 22 (Crashlytics keys publish)
            case 22:
                /**
                 * publishMap writes a snapshot of the custom keys only if they were marked as
                 * changed.
                 */
                publishMap();
                return;

// case 23 (unresolved state.ToggleState)
            case 23: {
                state.ToggleState toggle = (state.ToggleState) payload;
                // The value is read once, so the new value depends only on the state before this
                // task. Example: active true with locked true becomes false.
                boolean active = toggle.active;
                // The toggle stays true only when it was active and not locked. Every other
                // combination sets it false.
                toggle.active = (!active || !toggle.locked) && active ? true : false;
                return;
            }

// case 24 (unresolved network.NetworkMonitor)
            case 24:
                ((network.NetworkMonitor) payload).check();
                return;

// case 25 (unresolved tunnel.TunnelWatcher)
            case 25: {
                tunnel.TunnelWatcher tunnelWatcher = (tunnel.TunnelWatcher) payload;
                // watcher may be null. In that case only pendingTask is reset.
                sheets.ConnectionWatcher watcher = tunnelWatcher.watcher;
                if (watcher != null) {
                    SessionState sessionState = (SessionState) watcher.owner;
                    // The watcher is stopped only for a session that is neither closed nor
                    // closing. pendingTask is cleared in every case.
                    if (!sessionState.closed && !sessionState.closing) {
                        watcher.stop();
                    }
                }
                tunnelWatcher.pendingTask = null;
                return;
            }

// case 26 (unresolved tunnel.TunnelHandle)
            case 26:
                ((TunnelHandle) payload).close();
                return;

// case 27 (unresolved tunnel.TunnelEndpoint)
            case 27: {
                // The connection is wrapped in a TaskRunnable with index 17 and run by the
                // connection's own executor.
                TunnelConnection connection = ((TunnelEndpoint) payload).connection;
                // The connection work runs on the connection's own executor, not on the calling
                // thread.
                connection.executor.execute(new network.TaskRunnable(17, connection));
                return;
            }

// default (MaterialButton)
            default:
                /**
                 * Every kind without its own case ends here, so any unmatched kind has its payload
                 * cast to MaterialButton.
                 */
                MaterialButton.a((MaterialButton) payload);
                return;

// publishMap (case 22)
    private void publishMap() {
        // holder carries the pending-write reference, the marked keys map and the session metadata
        // that the write needs.
        shared.KeyedMetadata holder = (shared.KeyedMetadata) this.payload;

        AtomicReference pendingTag = (AtomicReference) holder.pendingWrite;
        Map pending = null;
        // pendingWrite is cleared before the lock is taken, whether or not anything ends up being
        // written.
        pendingTag.set(null);

        // Taking the snapshot and resetting the mark happen together under the lock. The write
        // runs outside the lock.
        synchronized (holder) {
            // The mark means the keys changed since the last publish. An unmarked map leaves
            // pending null, and nothing is written.
            if (((AtomicMarkableReference) holder.keys).isMarked()) {
                // A snapshot is written rather than the live map, so edits made after the lock is
                // released stay out of this write.
                pending = ((storage.KeyValueMap) ((AtomicMarkableReference) holder.keys).getReference()).snapshot();
                AtomicMarkableReference keys = (AtomicMarkableReference) holder.keys;
                // The same map is kept and only the mark is reset. The next publish writes only if
                // something marks the keys again.
                keys.set(
                        (storage.KeyValueMap) keys.getReference(),
                        false);
            }
        }

        if (pending != null) {
            // writeKeys receives the session id, the snapshot and holder.internal. It runs after
            // the lock is released, so slow storage does not block other threads waiting on
            // holder.
            metadata.SessionMetadata sessionMetadata = (metadata.SessionMetadata) holder.sessionMetadata;
            ((storage.MetadataWriter) sessionMetadata.store).writeKeys((String) sessionMetadata.sessionId, pending, holder.internal);
        }
    }

// notifyResult (case 7)
    private void notifyResult() {
        // buffer.result stays null until a result is stored. A null result returns without
        // notifying anyone.
        tasks.ResultTask buffer = (tasks.ResultTask) payload;
        tasks.TaskResult item = buffer.result;

        if (item == null) {
            return;
        }

        Object value = item.value;

        // A null value is handled as a failure and passed to notifyFailure.
        if (value != null) {
            // The success listeners run while the buffer's monitor is held. A slow listener blocks
            // any other code that synchronizes on the buffer.
            synchronized (buffer) {
                // Listeners are called over a copy, so a listener that changes the list does not
                // break the iteration.
                ArrayList listenersSnapshot = new ArrayList(buffer.successListeners);
                for (Object obj2 : listenersSnapshot) {
                    ((tasks.ResultListener) obj2).onResult(value);
                }
            }
            return;
        }

        // item.exception is passed on exactly as stored.
        buffer.notifyFailure(item.exception);
    }

// flushPending (case 21)
    private void flushPending() {
        // userIdRef holds the latest user id together with a mark that means it has not been
        // written yet.
        metadata.SessionMetadata sessionMetadata = (metadata.SessionMetadata) this.payload;

        String next = null;
        boolean hasPending = false;
        // Reading and clearing the mark happen together under the lock, so each change is written
        // once. The write runs outside the lock.
        synchronized ((AtomicMarkableReference) sessionMetadata.userIdRef) {
            if (((AtomicMarkableReference) sessionMetadata.userIdRef).isMarked()) {
                // The id itself may be null. hasPending is tracked apart from next so that a
                // marked null id is still written.
                next = (String) ((AtomicMarkableReference) sessionMetadata.userIdRef).getReference();
                ((AtomicMarkableReference) sessionMetadata.userIdRef).set(next, false);
                hasPending = true;
            }
        }

        if (hasPending) {
            ((storage.MetadataWriter) sessionMetadata.store).writeUserId((String) sessionMetadata.sessionId, next);
        }
    }

// saveJoinedStrings (case 5)
    private void saveJoinedStrings() {
        // joiner holds the queued items, the preferences, the key and the separator.
        shared.PrefsQueue joiner = (shared.PrefsQueue) this.payload;

        // The deque itself is the lock. Code that takes the same monitor cannot change the items
        // between building the string and the commit.
        synchronized ((ArrayDeque) joiner.items) {
            // The whole queue is written under a single key on every call, replacing the previous
            // value rather than appending to it.
            SharedPreferences.Editor editor = ((SharedPreferences) joiner.preferences).edit();
            String prefKey = (String) joiner.key;
            StringBuilder stringBuilder = new StringBuilder();

            // Every item is followed by the separator, including the last: ["a", "b"] with ","
            // gives "a,b,". An empty queue stores "".
            for (String value : (ArrayDeque<String>) joiner.items) {
                stringBuilder.append(value);
                stringBuilder.append((String) joiner.separator);
            }
            // commit writes synchronously while the queue lock is held.
            editor.putString(prefKey, stringBuilder.toString()).commit();
        }
    }

