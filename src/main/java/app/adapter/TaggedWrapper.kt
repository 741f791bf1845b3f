/*
 * Gathers many unrelated callbacks into one class. Each instance holds an integer kind and one
 * target object, and the constructor that was used decides both. Every method casts target to the
 * type it needs, so a method must only be called on an instance built with a matching target, or
 * it throws ClassCastException. Only logEvent reads kind. The other methods look only at what
 * target is. logUri writes the stored time that hasLastFetch and isIntervalElapsed later read.
 */
package app.adapter

import android.app.Application
import android.content.ContentProviderClient
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.gson.JsonIOException

import accessibility.ViewCommand

import calls.BodyConverter
import calls.CallAdapterSpec
import calls.CallFuture
import calls.DnsLookupTask
import calls.FutureCallback
import calls.HttpCall
import calls.HttpResponse
import calls.ResponseCallback

import crash.CatalogData
import crash.StreamUtils

import engine.JobListener
import engine.PingCacheEntry

import errors.Errors

import executor.TaskExecutor

import files.FileStore

import firebase.AppHandle

import flow.Collector
import flow.Source
import flow.StateHolder

import flowinternal.CheckedCollector
import flowinternal.NullMarker

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.reflect.Type

import jobs.EventTask

import json.JsonStreamReader

import kotlin.NoWhenBranchMatchedException
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import loadstate.FixedRef
import loadstate.LoginResponse
import loadstate.PendingRef
import loadstate.ReceiverSetRef
import loadstate.VersionedRef

import measurement.ConsentSettings
import measurement.ConsentValue
import measurement.EventRecorder
import measurement.Flags
import measurement.LogDispatcher
import measurement.MeasurementHost
import measurement.MeasurementService

import network.DnsNames
import network.ResponseContent

import org.json.JSONObject

import pool.InstanceFactory
import pool.ObjectPool

import profile.DiagnosticsListener

import recycler.BoundsCallback
import recycler.ItemLayoutManager
import recycler.ItemLayoutParams
import recycler.RangeUpdateCallback
import recycler.ReceiverSet

import reports.StartupReportTask

import retrofit2.HttpException

import settings.AppSettings

import store.ContextStore

import tasks.NodeEntry
import tasks.ResultContinuation

import taskutil.TaskResults

import viewcompat.ViewOffsets

import widget.PageListener
import widget.ValueHolder

/**
 * kind is fixed, but target is mutable, and takeInputStream clears it. None of the methods check
 * that target has the expected type before casting it.
 */
class TaggedWrapper(@JvmField val kind: Int, @JvmField var target: Any?) :
    ContentQueryWrapper,
    ResultContinuation,
    PageListener, DiagnosticsListener, RangeUpdateCallback, BoundsCallback,
    InstanceFactory, ViewCommand, ResponseCallback, BodyConverter, CallAdapterSpec, Source {

    /**
     * Kind 17 holds the settings cache file under the store's root directory, which
     * loadCachedSettings reads.
     */
    constructor(fileStore: FileStore) : this(17, File(fileStore.rootDir as File, "com.crashlytics.settings.json"))

    /**
     * Kind 27 holds a StateHolder that starts at LoginResponse.initial, for getValue and
     * accumulate.
     */
    constructor() : this(27, StateHolder(LoginResponse.initial))

    constructor(context: Context) : this(28, ContextStore(context, false))

    /**
     * Kind 26 keeps only the adapter, which readJson applies to each body.
     */
    constructor(gson: com.google.gson.c_2, adapter: com.google.gson.j_2<*>) : this(26, adapter)

    /**
     * target starts out null here, so methods that cast it to a non-null type throw until target
     * is set.
     */
    constructor(kind: Int) : this(kind, null)

    /**
     * Kind 29 keeps the suspend block, and collect runs it against a wrapped collector.
     */
    constructor(block: suspend Collector.() -> Unit) : this(29, block)

    /**
     * acquireUnstableContentProviderClient returns null when no provider matches the URI, so
     * target may be null, and queryProvider and close allow for that.
     */
    constructor(context: Context, uri: Uri) : this(0, context.contentResolver.acquireUnstableContentProviderClient(uri))

    /**
     * Hands the stream over once. The first call returns it and clears target, so any later call
     * returns null.
     */
    fun takeInputStream(): InputStream? {
        val stream = target as InputStream?
        target = null
        return stream
    }

    /**
     * Returns null when the file is missing, and also on any read or JSON parse failure, which is
     * logged. Levels 3 and 2 are Log.DEBUG and Log.VERBOSE.
     */
    fun loadCachedSettings(): JSONObject? {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null)
        }
        // The stream is declared outside the try so the finally block can reach it. It stays null
        // when the method returns early because the file is missing.
        var stream: FileInputStream? = null
        try {
            val file = target as File
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null)
                }
                return null
            }
            stream = FileInputStream(file)
            val text = StreamUtils.readToString(stream)
            return JSONObject(text)
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            return null
        } finally {
            StreamUtils.closeOrLog(stream, "Error while closing settings cache file.")
        }
    }

    /**
     * The holder stores NullMarker.VALUE in place of null, so the marker is turned back into null
     * before the cast.
     */
    fun getValue(): ReceiverSetRef? {
        val state = target as StateHolder
        val value = StateHolder.stateUpdater.get(state)
        return (if (value === NullMarker.VALUE) null else value) as ReceiverSetRef?
    }

    /**
     * Merge rules: a PendingRef or the initial response is replaced by the update. A VersionedRef
     * is replaced only by a strictly higher version, so version 3 with an update of 5 becomes 5,
     * while an update of 3 keeps the current one. A FixedRef is never replaced.
     */
    fun accumulate(update: ReceiverSetRef) {
        val state = target as StateHolder
        // Merges the update into the current state, retrying until no concurrent change got in between
        do {
            var current = StateHolder.stateUpdater.get(state)
            var next: Any? = NullMarker.VALUE
            if (current === next) {
                current = null
            }
            var merged = current as ReceiverSetRef?
            when {
                merged is PendingRef || merged == LoginResponse.initial -> merged = update
                merged is VersionedRef -> if (update.version > merged.version) merged = update
                merged is FixedRef -> {}
                else -> throw NoWhenBranchMatchedException()
            }
            // The raw value read from the holder is restored, so the expected value passed to
            // compareAndUpdate is exactly what was read.
            if (current == null) {
                current = NullMarker.VALUE
            }
            // If the merged value is null, next stays NullMarker.VALUE, because the holder stores
            // the marker rather than null.
            if (merged != null) {
                next = merged
            }
        } while (!state.compareAndUpdate(current, next))
    }

    /**
     * The caller's collector is wrapped together with the current coroutine context. release runs
     * in finally, so it happens whether the block completes or throws.
     */
    override suspend fun collect(consumer: Collector) {
        val collector = CheckedCollector(consumer, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend Collector.() -> Unit).invoke(collector)
        } finally {
            collector.release()
        }
    }

    /**
     * Bridges the HTTP callback to a suspended continuation: a transport failure resumes it with
     * the exception.
     */
    override fun onError(call: HttpCall, cause: Throwable) {
        @Suppress("UNCHECKED_CAST")
        (target as Continuation<Any?>).resumeWithException(cause)
    }

    /**
     * A successful raw response resumes with the body, which may be null. Any other status resumes
     * with an HttpException that wraps the whole response.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse<*>) {
        @Suppress("UNCHECKED_CAST")
        if (response.raw.isSuccessful()) {
            (target as Continuation<Any?>).resume(response.body)
        } else {
            val e = HttpException(response)
            (target as Continuation<Any?>).resumeWithException(e)
        }
    }

    // True once the stored URI is older than the configured expiry
    fun isIntervalElapsed(): Boolean {
        // Returns false when no time was ever stored. Example: stored at 1000, now 5000, expiry
        // 3000 gives 4000 > 3000, so true. A difference exactly equal to the expiry counts as not
        // elapsed.
        if (hasLastFetch()) {
            val service = target as MeasurementService
            val currentTimeMillis = System.currentTimeMillis()
            val prefs = service.prefs
            MeasurementService.checkNotNull(prefs)
            if (currentTimeMillis - prefs.storedUriTime.get() > service.config.getLong(null, Flags.storedUriExpiry)) {
                return true
            }
        }
        return false
    }

    fun hasLastFetch(): Boolean {
        val prefs = (target as MeasurementService).prefs
        MeasurementService.checkNotNull(prefs)
        // Zero means nothing was stored yet, since logUri records the current time whenever it
        // stores a URI.
        return prefs.storedUriTime.get() > 0L
    }

    /**
     * The callback is attached before the future is returned, so the caller gets the future at
     * once and it completes when the lookup finishes.
     */
    override fun createEmitter(emitter: DnsLookupTask): Any {
        val future = CallFuture(emitter)
        emitter.enqueue(FutureCallback(future, 0))
        return future
    }

    /**
     * The seven ValueHolder slots must be, in order: four TaskExecutors, two JobListeners and an
     * ObjectPool. Any other type in a slot fails its cast.
     */
    override fun create(): Any {
        val args = target as ValueHolder
        return PingCacheEntry(
            args.first as TaskExecutor, args.second as TaskExecutor, args.third as TaskExecutor,
            args.fourth as TaskExecutor, args.fifth as JobListener, args.sixth as JobListener,
            args.seventh as ObjectPool
        )
    }

    /**
     * With null settings, the method logs and returns a finished task without sending anything.
     * Otherwise it calls ensureReady before sending the reports for the current install ids, and
     * then sets a null result on sendResult.
     */
    override fun then(value: Any?): NodeEntry<*> {
        val appSettings = value as AppSettings?
        val startupTask = target as StartupReportTask
        if (appSettings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return TaskResults.forResult(null)
        }
        val catalog = startupTask.controller as CatalogData
        CatalogData.ensureReady(catalog)
        catalog.reportSender.sendReports(catalog.installIds.current, null)
        catalog.sendResult.trySetResult(null)
        return TaskResults.forResult(null)
    }

    companion object {
        @JvmStatic
        fun forCode(code: String?): TaggedWrapper {
            // A null or empty code, or one longer than one character, gives UNINITIALIZED. For
            // example, "ab" and "" both give UNINITIALIZED, and only a single character is looked
            // up. The result is built with kind 1.
            val type = if (TextUtils.isEmpty(code) || code!!.length > 1) {
                ConsentValue.UNINITIALIZED
            } else {
                ConsentSettings.fromCode(code!![0])
            }
            return TaggedWrapper(1, type)
        }
    }

    override fun readJson(value: Any?): Any? {
        val body = value as ResponseContent
        // The reader is cached on the body, so later reads of the same body reuse it instead of
        // building a new one.
        var reader = body.cachedReader
        if (reader == null) {
            reader = DnsNames(body.source(), body.charset())
            body.cachedReader = reader
        }
        val r = JsonStreamReader(reader)
        r.setStrictness(2)
        val result: Any?
        try {
            // The adapter held in target is applied to a strict reader. The body is closed in
            // finally whether parsing succeeds or throws.
            result = (target as com.google.gson.j_2<*>).b(r)
            // Anything after the first value means the body was not a single JSON document
            if (r.peekToken() != 10) {
                throw JsonIOException("JSON document was not fully consumed.")
            }
        } finally {
            body.close()
        }
        return result
    }

    override fun getType(): Type {
        return target as Type
    }

    /**
     * The switch is on i - 1. i = 1 gives verbose, i = 2 gives an error channel, i = 4 gives
     * debug, and i = 5 gives a warning channel. Any other i, including 3, gives info.
     */
    fun dispatchEvent(i: Int, message: String?, actionData: List<*>, system: Boolean, preview: Boolean) {
        val firebaseAnalytics = ((target as LogDispatcher).service as MeasurementService).logger
        MeasurementService.checkInitialized(firebaseAnalytics)
        val eventType = when (i - 1) {
            0 -> firebaseAnalytics.verbose
            // For errors and warnings, system picks the service channel first. Otherwise, a false
            // preview picks the internal channel, and only a true preview reaches the plain one.
            1 -> if (system) {
                firebaseAnalytics.serviceError
            } else if (!preview) {
                firebaseAnalytics.internalError
            } else {
                firebaseAnalytics.error
            }
            3 -> firebaseAnalytics.debug
            4 -> if (system) {
                firebaseAnalytics.serviceWarning
            } else if (!preview) {
                firebaseAnalytics.internalWarning
            } else {
                firebaseAnalytics.warning
            }
            else -> firebaseAnalytics.info
        }
        // One, two or three arguments go to the matching overload, and note that logThree takes
        // the message first. An empty list or more than three arguments logs only the message.
        when (actionData.size) {
            1 -> eventType.logOne(actionData[0], message)
            2 -> eventType.logTwo(actionData[0], actionData[1], message)
            3 -> eventType.logThree(message, actionData[0], actionData[1], actionData[2])
            else -> eventType.log(message)
        }
    }

    fun removeChildAt(index: Int) {
        // Ends any running item animation of the child before it is removed
        val recyclerView = target as RecyclerView
        val child: View? = recyclerView.getChildAt(index)
        // When there is no child at the index, the method skips straight to removeViewAt.
        if (child != null) {
            val viewHolder = RecyclerView.H(child)
            val animator = recyclerView.w
            if (animator != null && viewHolder != null) {
                animator.endAnimation(viewHolder)
            }
            child.clearAnimation()
        }
        recyclerView.removeViewAt(index)
    }

    override fun getParentStart() = (target as ItemLayoutManager).getPaddingLeft()
    override fun getChildAt(index: Int) = (target as ItemLayoutManager).getChildAt(index)
    /**
     * Returns the coordinate where content ends (width minus right padding), not the length of the
     * free space.
     */
    override fun getRemainingSpace(): Int {
        val layoutManager = target as ItemLayoutManager
        return layoutManager.layoutWidth - layoutManager.getPaddingRight()
    }
    /**
     * Subtracts the decoration inset and the margin from the view's left edge. Example: left 100,
     * inset 8, margin 4 gives 88.
     */
    override fun getDecoratedLeft(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.left - (view.layoutParams as ItemLayoutParams).mDecorInsets.left - params.leftMargin
    }
    /**
     * Mirrors getDecoratedLeft: the right inset and the right margin are added to the right edge.
     */
    override fun getDecoratedRight(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return view.right + (view.layoutParams as ItemLayoutParams).mDecorInsets.right + params.rightMargin
    }

    fun logEvent(origin: String?, name: String?, params: Bundle?) {
        // Kind 3 only accepts an empty origin and logs it as an "_err" event with origin "auto". A
        // non-empty origin goes to Errors.illegalState.
        when (kind) {
            3 -> {
                val empty = TextUtils.isEmpty(origin)
                val recorder = target as EventRecorder
                if (empty) {
                    recorder.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis())
                } else {
                    Errors.illegalState("Unexpected call on client side")
                }
                return
            }
            else -> {
                val empty = TextUtils.isEmpty(origin)
                val host = target as MeasurementHost
                // With no origin, the event is dropped. An error is logged only when the host has
                // a service. A non-empty origin posts an EventTask to the host's scheduler.
                if (empty) {
                    val service = host.service
                    if (service != null) {
                        val logger = service.logger
                        MeasurementService.checkInitialized(logger)
                        logger.error.logOne(name, "AppId not known when logging event")
                    }
                } else {
                    host.scheduler().post(EventTask(this, origin, name, params, 9))
                }
            }
        }
    }

    override fun onScrollStateChanged(state: Int) {
    }

    fun putPreference(key: String?, enablement: Boolean) {
        val firebaseApp = target as AppHandle
        // checkNotDeleted runs before the application context is used. Mode 0 is MODE_PRIVATE, and
        // apply writes to disk asynchronously.
        firebaseApp.checkNotDeleted()
        val context = firebaseApp.application as Application
        val sharedPreferencesName = "com.google.firebase.inappmessaging"
        val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, 0)
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, enablement)
        editor.apply()
    }

    /**
     * Returns null when there is no client. The selection is fixed to "query = ?", so
     * selectionArgs must supply that one value. A RemoteException is logged and gives null, while
     * other exceptions propagate.
     */
    override fun queryProvider(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        val wrappedTarget = target as ContentProviderClient? ;
        if (wrappedTarget == null) {
            return null;
        }
        return try {
        wrappedTarget.query(uri, projection, "query = ?", selectionArgs, null, null);
         } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e);
            null;
        }
    }

    override fun close() {
        // Does nothing when no client was acquired.
        val client = target as ContentProviderClient?
        client?.close()
    }

    /**
     * Each range callback forwards its range unchanged to the observers of the ReceiverSet target.
     */
    override fun onRangeInserted(positionStart: Int, itemCount: Int) {
        (target as ReceiverSet).observers.notifyRangeInserted(positionStart, itemCount)
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onViewSwiped(v: View): Boolean {
        // Only when v() returns true is the view moved by its full width and made fully
        // transparent. The method returns whether it did so.
        val spiderObj = target as SwipeDismissBehavior<*>
        if (spiderObj.v()) {
                // A layoutDirection of 1 is right-to-left. With o equal to 0 and a right-to-left
                // view, or o equal to 1 and a left-to-right view, the view shifts by minus its
                // width, and otherwise by plus its width.
                val direction = v.layoutDirection == 1
                val directionIsLeftToRight = (spiderObj.o == 0 && direction) || (spiderObj.o == 1 && !direction)
                val offSet = if (directionIsLeftToRight) -v.getWidth() else v.getWidth()

                ViewOffsets.offsetLeftAndRight(v, offSet);
                v.setAlpha(0.0f);
                return true;
        }
        
        return false;
    }

    override fun onPageScrolled(position: Int, positionOffset: Float) {
    }

    override fun onRangeRemoved(positionStart: Int, itemCount: Int) {
        (target as ReceiverSet).observers.notifyRangeRemoved(positionStart, itemCount)
    }

    override fun onRangeChanged(positionStart: Int, itemCount: Int) {
        (target as ReceiverSet).observers.notifyRangeMoved(positionStart, itemCount)
    }

    /**
     * Only this forwarding passes the payload along.
     */
    override fun onRangeUpdated(positionStart: Int, itemCount: Int, payload: Any?) {
        (target as ReceiverSet).observers.notifyRangeChanged(positionStart, itemCount, payload)
    }

    /**
     * Maps the code to its name for logging. Codes without a case log an empty string.
     */
    override fun onInstallResult(resultCode: Int, `object`: Any?) {
        var modifier = ""
        when (resultCode) {
            2 -> {
                modifier = "RESULT_ALREADY_INSTALLED"
            }
            5 -> {
                modifier = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            }
            6 -> {
                modifier = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            }
            7 -> {
                modifier = "RESULT_IO_EXCEPTION"
            }
            8 -> {
                modifier = "RESULT_PARSE_EXCEPTION"
            }
            1 -> {
                modifier = "RESULT_INSTALL_SUCCESS"
            }
            3 -> {
                modifier = "RESULT_UNSUPPORTED_ART_VERSION"
            }
            4 -> {
                modifier = "RESULT_NOT_WRITABLE"
            }
            10 -> {
                modifier = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            }
            11 -> {
                modifier = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            }
        }
        // Codes 6, 7 and 8 are logged as errors, with the extra object cast to a Throwable. Every
        // code is passed to the receiver afterwards.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", modifier)
        } else {
            Log.e("ProfileInstaller", modifier, `object` as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    // Stores the event parameters as a URI together with the time it was stored
    fun logUri(source: String, params: Bundle) {
        // Must run on the scheduler's worker thread, and does nothing while the service is
        // disabled.
        val firebaseAnalytics = target as MeasurementService
        val scheduler = firebaseAnalytics.scheduler
        val prefs = firebaseAnalytics.prefs
        MeasurementService.checkInitialized(scheduler)
        scheduler.checkOnWorkerThread()
        if (!firebaseAnalytics.isDisabled()) {
            val uri: String?
            uri = if (params.isEmpty()) {
                null
            } else {
                val sourceOrDefault = if (source.isEmpty()) "auto" else source
                val b = Uri.Builder()
                b.path(sourceOrDefault)
                for (key in params.keySet()) {
                    val value = params.getString(key)
                    b.appendQueryParameter(key, value)
                }
                b.build().toString()
            }
            if (!TextUtils.isEmpty(uri)) {
                MeasurementService.checkNotNull(prefs)
                prefs.storedUri.set(uri)
                // The time is written after the URI, and hasLastFetch and isIntervalElapsed
                // measure from this timestamp.
                prefs.storedUriTime.set(System.currentTimeMillis())
            }
        }
    }
}
