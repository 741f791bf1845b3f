// Library members of app.dispatch2.Dispatcher, moved out of the build; the app never constructs or calls them.
// Not compiled: kept only as a record of what the shipped class also carried.

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.w_2;
import androidx.fragment.app.e0_2;
import androidx.fragment.app.h0_2;
import androidx.fragment.app.s0_2;
import animation.CompositionLoader;
import animation.LoadResult;
import app.adapter.EntryComparator;
import app.dispatch.KeyedDispatcher;
import app.graphics.CatalogCache;
import app.telemetry.ProbeResult;
import app.telemetry.StatusKey;
import client.ServiceClient;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser$Reader$EndOfFileException;
import com.google.android.gms.internal.play_billing.v_2;
import connector.EventConnector;
import coordinator.ChildLayoutParams;
import dispose.DisposeHandle;
import id.AsnEntry;
import insets.InsetsImpl;
import insets.InsetsSnapshot;
import j$.util.Objects;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipInputStream;
import location.LocationClient;
import location.LocationServiceProxy;
import manager.ManagerFragment;
import remoteservice.RemoteServiceClient;
import remoteservice.RemoteServiceProxy;
import remoteservice.ResultBinder;
import remoteservice.ServiceProxy;
import requests.ServiceRequest;
import result.ResultData;
import scheduling.TaskQueueRunner;
import tasks.TaskSource;
import text.TextViewHelper;
import threads.PoolThreadFactory;

// Dispatcher(EnumMap) kind 28
    public Dispatcher(EnumMap enumMap) {
        this.type = 28;
        // Copies into a new map, so later putStatus and mapStatusCode calls do not change the
        // caller's map.
        EnumMap enumMap2 = new EnumMap(StatusKey.class);
        this.target = enumMap2;
        enumMap2.putAll(enumMap);
    }


// Dispatcher(int,Object,Object) k26, (Context,Uri) k27, (TextView) k16, (MultiTypeHandler,KeyedDispatcher) k0, (PoolThreadFactory) k20
    public Dispatcher(int i, Object obj, Object obj2) {
        this.type = i;
        // Only the second object is kept.
        this.target = obj2;
    }

    public Dispatcher(Context context, Uri uri) {
        this.type = 27;
        // Null when no provider matches the URI; query and close check for that. With an unstable
        // client, a crash of the provider process does not end this process.
        this.target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    public Dispatcher(TextView textView) {
        this.type = 16;
        this.target = new TextViewHelper(textView);
    }

    public Dispatcher(MultiTypeHandler multiTypeHandler, KeyedDispatcher keyedDispatcher) {
        this.type = 0;
        // The KeyedDispatcher is not stored.
        this.target = multiTypeHandler;
    }

    public Dispatcher(PoolThreadFactory threadFactory) {
        this.type = 20;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // With zero core threads, an unbounded maximum and a SynchronousQueue, each task goes
        // straight to an idle thread or a new one. Threads idle for 60 seconds exit, so an unused
        // pool shrinks to no threads.
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, new SynchronousQueue(), threadFactory);
    }


// Dispatcher(int) cases 13, 28
            case 13:
                this.target = new AsnEntry(TaskQueueRunner.INSTANCE);
                return;
            case 28:
                this.target = new EnumMap(StatusKey.class);
                return;

// monotonicMillis, accept, onInsetsApplied
    // Milliseconds from the monotonic clock.
    public static long monotonicMillis() {
        // Integer division truncates, so 2,999,999 ns gives 2 ms.
        return System.nanoTime() / 1000000L;
    }

    @Override
    public void accept(Object obj, Object obj2) {
        switch (this.type) {
            case 4:
                ServiceClient client = (RemoteServiceClient) obj;
                TaskSource taskSource = (TaskSource) obj2;
                ResultBinder resultBinder = new ResultBinder(taskSource, 0);
                ServiceProxy proxy = (RemoteServiceProxy) client.getService();
                ServiceRequest request = (ServiceRequest) this.target;
                Parcel obtain = Parcel.obtain();
                // Parcel order is interface token, result binder, a 1 marking a present request,
                // then the request itself. It is sent as transaction code 2.
                obtain.writeInterfaceToken(proxy.descriptor);
                obtain.writeStrongBinder(resultBinder);
                obtain.writeInt(1);
                request.writeToParcel(obtain, 0);
                proxy.call(obtain, 2);
                return;
            default:
                Location location = (Location) this.target;
                LocationClient locationClient = (LocationClient) obj;
                TaskSource taskSource2 = (TaskSource) obj2;
                MultiTypeHandler handler = (MultiTypeHandler) locationClient.connection.handler;
                ((LocationClient) handler.target).checkConnected();
                LocationServiceProxy proxy2 = (LocationServiceProxy) ((LocationClient) handler.target).getService();
                Parcel obtain2 = Parcel.obtain();
                obtain2.writeInterfaceToken(proxy2.descriptor);
                // The 1 marks the Location as present before its fields are written. The task
                // completes with null right after the call, without waiting for any reply.
                obtain2.writeInt(1);
                location.writeToParcel(obtain2, 0);
                proxy2.call(obtain2, 13);
                taskSource2.setResult(null);
                return;
        }
    }

    @Override
    public final InsetsSnapshot onInsetsApplied(View view, InsetsSnapshot insets) {
        InsetsImpl impl = insets.impl;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Work happens only when the insets differ from the stored ones. The insets passed in are
        // always returned unchanged.
        if (!Objects.equals(coordinatorLayout.y, insets)) {
            coordinatorLayout.y = insets;
            boolean z = insets.topInset() > 0;
            coordinatorLayout.z = z;
            // Drawing stays enabled when the top inset is positive or a background is set.
            // Otherwise the view is marked as not drawing.
            coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
            if (!impl.consumed()) {
                int childCount = coordinatorLayout.getChildCount();
                int i2 = 0;
                while (true) {
                    if (i2 < childCount) {
                        View childAt = coordinatorLayout.getChildAt(i2);
                        if (childAt.getFitsSystemWindows() && ((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && impl.consumed()) {
                            break;
                        }
                        i2++;
                    } else {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }


// send, getUInt8/getUInt16, onResult, apply(EntryComparator) [unresolved], query, skip, close, onCancel, onSubscribe/onComplete/onError, toString, putStatus, mapStatusCode, parseLottie, g (emoji)
    @Override
    public final void send(Bundle bundle) {
        ((EventConnector) this.target).logEvent("clx", "_ae", bundle);
    }

    @Override
    public final short getUInt8() throws IOException {
        int read = ((InputStream) this.target).read();
        // Bytes come back as 0 to 255. End of stream throws instead of returning -1.
        if (read != -1) {
            return (short) read;
        }
        throw new DefaultImageHeaderParser$Reader$EndOfFileException();
    }

    @Override
    public final int getUInt16() throws IOException {
        // Big-endian order: the left operand is read first, so bytes 0x12 then 0x34 give 0x1234.
        return (getUInt8() << 8) | getUInt8();
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.type) {
            case 2:
                Map map = (Map) obj;
                h0_2 fragmentManager = (h0_2) this.target;
                String[] strArr = (String[]) map.keySet().toArray(new String[0]);
                ArrayList arrayList = new ArrayList(map.values());
                int[] iArr = new int[arrayList.size()];
                for (int i2 = 0; i2 < arrayList.size(); i2++) {
                    // Granted maps to 0 and denied to -1, the PackageManager permission result
                    // values.
                    iArr[i2] = ((Boolean) arrayList.get(i2)).booleanValue() ? 0 : -1;
                }
                e0_2 entry = (e0_2) fragmentManager.C.pollFirst();
                // pollFirst gives null when nothing is pending, and that case is only logged.
                if (entry == null) {
                    Log.w("FragmentManager", "No permissions were requested for " + this);
                    return;
                }
                String str = entry.l;
                if (fragmentManager.c.j(str) != null) {
                    return;
                }
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + str);
                return;
            default:
                ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.target;
                ResultData resultData = (ResultData) obj;
                Intent intent = resultData.data;
                int responseCode = v_2.e(intent, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver = proxyBillingActivityV2.I;
                if (resultReceiver != null) {
                    // The billing response code is forwarded before the activity finishes. Extras
                    // are null when no intent came back.
                    resultReceiver.send(responseCode, intent == null ? null : intent.getExtras());
                }
                int resultCode = resultData.resultCode;
                // Logged when the result is not RESULT_OK (-1) or the billing code is nonzero. The
                // activity finishes either way.
                if (resultCode != -1 || responseCode != 0) {
                    v_2.h("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode);
                }
                proxyBillingActivityV2.finish();
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        // Sorts the list in place and returns that same list.
        Collections.sort((List) obj, (EntryComparator) this.target);
        return (List) obj;
    }

    @Override
    public final Cursor query(Uri uri, String[] strArr, String[] strArr2) {
        ContentProviderClient contentProviderClient = (ContentProviderClient) this.target;
        if (contentProviderClient == null) {
            return null;
        }
        try {
            return contentProviderClient.query(uri, strArr, "query = ?", strArr2, null, null);
        } catch (RemoteException e) {
            Log.w("FontsProvider", "Unable to query the content provider", e);
            return null;
        }
    }

    @Override
    public final long skip(long j) throws IOException {
        InputStream inputStream = (InputStream) this.target;
        // A negative count skips nothing.
        if (j < 0) {
            return 0L;
        }
        long j2 = j;
        // InputStream.skip may return 0 before the end, so reading one byte tells a stall apart
        // from end of stream. For example, asking for 10 with 4 bytes left returns 4.
        while (j2 > 0) {
            long skip = inputStream.skip(j2);
            if (skip <= 0) {
                if (inputStream.read() == -1) {
                    break;
                }
                skip = 1;
            }
            j2 -= skip;
        }
        return j - j2;
    }

    @Override
    public final void close() {
        ContentProviderClient contentProviderClient = (ContentProviderClient) this.target;
        // Null when no provider was found at construction.
        if (contentProviderClient != null) {
            contentProviderClient.release();
        }
    }

    @Override
    public final void onCancel() {
        ((s0_2) this.target).a();
    }

    @Override
    public final void onSubscribe(DisposeHandle handle) {
        ((CompletionObserver) this.target).onSubscribe(handle);
    }

    @Override
    public final void onComplete() {
        ((CompletionObserver) this.target).onComplete();
    }

    @Override
    public final void onError(Throwable th) {
        ((CompletionObserver) this.target).onComplete();
    }

    @Override
    public final String toString() {
        switch (this.type) {
            case 21:
                return super.toString() + "{fragment=" + ((ManagerFragment) this.target) + "}";
            case 28:
                // A leading "1", then one code per StatusKey in declaration order, with UNSET's
                // code for keys never set. With three keys the result is "1" followed by three
                // codes.
                StringBuilder sb = new StringBuilder("1");
                for (StatusKey statusKey : StatusKey.values()) {
                    ProbeResult probeResult = (ProbeResult) ((EnumMap) this.target).get(statusKey);
                    if (probeResult == null) {
                        probeResult = ProbeResult.UNSET;
                    }
                    sb.append(probeResult.code);
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public final void putStatus(StatusKey key, ProbeResult value) {
        ((EnumMap) this.target).put(key, value);
    }

    public final void mapStatusCode(StatusKey key, int statusCode) {
        ProbeResult probeResult;
        // -30 maps to TCF, -20 and 0 to API, -10 to MANIFEST, 30 to INITIALIZATION, and anything
        // else to UNSET.
        if (statusCode != -30) {
            if (statusCode != -20) {
                if (statusCode != -10) {
                    if (statusCode != 0) {
                        if (statusCode != 30) {
                            probeResult = ProbeResult.UNSET;
                        } else {
                            probeResult = ProbeResult.INITIALIZATION;
                        }
                    } else {
                        probeResult = ProbeResult.API;
                    }
                } else {
                    probeResult = ProbeResult.MANIFEST;
                }
            } else {
                probeResult = ProbeResult.API;
            }
        } else {
            probeResult = ProbeResult.TCF;
        }
        ((EnumMap) this.target).put(key, probeResult);
    }

    public LoadResult parseLottie(Context context, String str, InputStream inputStream, String str2, String str3) throws IOException {
        MultiTypeHandler multiTypeHandler = (MultiTypeHandler) this.target;
        DisplayAsn displayAsn = DisplayAsn.JSON;
        // A missing content type is treated as JSON.
        if (str2 == null) {
            str2 = "application/json";
        }
        LoadResult result;
        // The query string is dropped before the extension test, so "a.lottie?v=2" is read as a
        // zip.
        if (str2.contains("application/zip") || str2.contains("application/x-zip") || str2.contains("application/x-zip-compressed") || str.split("\\?")[0].endsWith(".lottie")) {
            CatalogCache.trace();
            displayAsn = DisplayAsn.ZIP;
            // With str3 set, the body is first written to a cache file and parsed from it under
            // the URL key. Without str3, the stream is parsed directly with no key.
            if (str3 != null) {
                File writeCacheFile = multiTypeHandler.writeCacheFile(str, inputStream, displayAsn);
                result = CompositionLoader.fromZipStream(context, new ZipInputStream(new FileInputStream(writeCacheFile)), str);
            } else {
                result = CompositionLoader.fromZipStream(context, new ZipInputStream(inputStream), null);
            }
        } else {
            CatalogCache.trace();
            if (str3 != null) {
                File writeCacheFile2 = multiTypeHandler.writeCacheFile(str, inputStream, displayAsn);
                result = CompositionLoader.fromJsonStream(new FileInputStream(writeCacheFile2.getAbsolutePath()), str);
            } else {
                result = CompositionLoader.fromJsonStream(inputStream, null);
            }
        }
        // Move the temporary cache file to its final name once parsing succeeded.
        if (str3 != null && result.value != null) {
            String fileName = MultiTypeHandler.cacheFileName(str, displayAsn, true);
            File tempFile = new File(multiTypeHandler.cacheDir(), fileName);
            // The final name is the temporary path with every ".temp" removed.
            String finalPath = tempFile.getAbsolutePath().replace(".temp", "");
            File finalFile = new File(finalPath);
            boolean renamed = tempFile.renameTo(finalFile);
            finalFile.toString();
            CatalogCache.trace();
            // A failed rename only logs a warning; the parsed result is still returned.
            if (!renamed) {
                CatalogCache.warn("Unable to rename cache file " + tempFile.getAbsolutePath() + " to " + finalFile.getAbsolutePath() + ".");
            }
        }
        return result;
    }

    @Override
    public boolean g(CharSequence charSequence, int i2, int i3, w_2 metadata) {
        // This is an exact, case-sensitive match of the range from i2 up to i3 against the target
        // string.
        if (TextUtils.equals(charSequence.subSequence(i2, i3), (String) this.target)) {
            metadata.c = (metadata.c & 3) | 4;
            return false;
        }
        return true;
    }


// getResult [unresolved]

    @Override
    public Object getResult() {
        // Returns this instance itself.
        return this;
    }

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import androidx.emoji2.text.p_2;
import app.adapter.ProviderQuery;
import events.EventSink;
import functions.Mapper;
import image.ByteReader;
import insets.InsetsListener;
import manager.TreeNode;
import os.CancelListener;
import reactive.CompletionObserver;
import remotecall.RemoteCallback;
import result.ResultCallback;
public final class Dispatcher implements p_2, ResultCallback, CancelListener, ByteReader, InsetsListener, RemoteCallback, LoginCallbackSpi, TreeNode, Mapper, EventSink, CompletionObserver, ProviderQuery {
