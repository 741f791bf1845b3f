/*
 * Bundles many unrelated callbacks in one class, where most methods ignore state and a few branch
 * on the immutable kind field: get() returns a typed value per kind, apply() either pairs an array
 * into a NamedValue or returns its input, and toString() names one kind. Shared final instances,
 * one per kind from 18 to 29, are built once at class load so callers reuse them instead of
 * allocating. Two static helpers stand apart from kind: an HTTP GET opener and an emoji-aware
 * deletion routine for an Editable around its cursor.
 */
package app.dispatch;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.n0_2;

import app.dispatch2.ErrorBodyReader;
import app.dispatch2.MultiTypeHandler;

import app.telemetry.ClientCall;
import app.telemetry.FlagRegistry;
import app.telemetry.ValueSupplier;

import buffer.BufferFiles;

import com.google.android.gms.internal.measurement.a7_2;
import com.google.android.gms.internal.measurement.d8_2;
import com.google.android.gms.internal.measurement.e8_2;
import com.google.android.gms.internal.measurement.r6_2;
import com.google.android.gms.internal.measurement.s6_2;
import com.google.android.gms.internal.measurement.z6_2;

import encoding.LoginRetry;
import encoding.Options;

import entry.EntrySource;
import entry.NamedValue;

import errors.ErrorReporter;

import function.Mapper;

import gif.GifDrawable;
import gif.GifFrameLoader;

import input.EditorConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import loader.LoaderRegistry;
import loader.PingCacheEntry;
import loader.RemoteModel;
import loader.TrafficCounters;

import media.DnsAnswer;

import probe.ProbeResult;

import resource.ThreadFactory2;

import service.ClientState;
import service.ParcelCodec;
import service.ServiceClient;
import service.ServiceProxy;

import stream.StreamLoader;

import task.Completion;

import time.Clock;

import value.ValueHolder;

import viewmodel.ModelExtras;

/** Shared implementation of several small callback interfaces; {@code kind} selects the behaviour. */
public final class KeyedDispatcher
    implements TrafficCounters,
        n0_2,
        DnsAnswer,
        Clock,
        LoginRetry,
        Mapper,
        ProbeResult,
        ClientCall,
        ValueSupplier {
  /**
   * Not final, so unlike the instances below it can be reassigned from outside.
   */
  public static KeyedDispatcher current;
  /**
   * Kinds 19 to 28 each have their own branch in get(); kinds 18 and 29 (the instance named
   * instance) fall to get()'s default branch, so both return the s6_2.I value.
   */
  public static final KeyedDispatcher provider18 = new KeyedDispatcher(18);
  public static final KeyedDispatcher instance = new KeyedDispatcher(29);
  public static final KeyedDispatcher provider20 = new KeyedDispatcher(20);
  public static final KeyedDispatcher provider21 = new KeyedDispatcher(21);
  public static final KeyedDispatcher provider22 = new KeyedDispatcher(22);
  public static final KeyedDispatcher provider23 = new KeyedDispatcher(23);
  public static final KeyedDispatcher provider24 = new KeyedDispatcher(24);
  public static final KeyedDispatcher provider25 = new KeyedDispatcher(25);
  public static final KeyedDispatcher provider26 = new KeyedDispatcher(26);
  public static final KeyedDispatcher provider27 = new KeyedDispatcher(27);
  public static final KeyedDispatcher provider28 = new KeyedDispatcher(28);
  public static final KeyedDispatcher provider19 = new KeyedDispatcher(19);

  /**
   * Fixed at construction and read by get(), apply() and toString(); 14 selects pair building in
   * apply() and 15 the name IdentityFunction in toString().
   */
  public final int kind;

  public KeyedDispatcher(int kind) {
    this.kind = kind;
  }

  /**
   * The handler argument is not stored; only kind 14 is recorded, so apply() builds NamedValue
   * pairs.
   */
  public KeyedDispatcher(EntrySource handler) {
    this.kind = 14;
  }

  /** Opens a GET connection to the URL and wraps it. */
  public static ErrorBodyReader openHttpGet(String url) throws IOException {
    // The cast requires an http or https URL; any other scheme's connection throws
    // ClassCastException, and connect() throws IOException when the host cannot be reached.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("GET");
    connection.connect();
    return new ErrorBodyReader(connection);
  }

  /**
   * Deletes text around a collapsed selection, widening the range so that emoji spans it touches
   * are removed whole. Returns false when nothing was deleted.
   */
  public static boolean deleteEmojiSpans(
      EditorConnection inputConnection,
      Editable text,
      int keyEvent,
      int index,
      boolean roleDescription) {
    // A null text or a negative count on either side returns false and leaves the text untouched.
    if (text != null && keyEvent >= 0 && index >= 0) {
      int start = Selection.getSelectionStart(text);
      int position = Selection.getSelectionEnd(text);
      // Only a collapsed cursor is handled; a ranged or missing selection returns false.
      if (start != -1 && position != -1 && start == position) {
        int end;
        if (roleDescription) {
          // Walk back by code points, counting a surrogate pair as one.
          int remaining = Math.max(keyEvent, 0);
          int length = text.length();
          backward: {
            if (start >= 0 && length >= start && remaining >= 0) {
              invalidBefore:
              while (true) {
                // True after a low surrogate, meaning the next char going backwards must be its
                // high surrogate for the pair to count as one code point.
                boolean pendingPair = false;
                while (true) {
                  if (remaining == 0) {
                    break backward;
                  }
                  if (--start < 0) {
                    if (pendingPair) {
                      break invalidBefore;
                    }
                    // Running out of text before the count is used up clamps to 0; for example, a
                    // cursor at 2 with a count of 5 gives start 0.
                    start = 0;
                    break backward;
                  }
                  char c = text.charAt(start);
                  if (pendingPair) {
                    if (!Character.isHighSurrogate(c)) {
                      // A low surrogate not preceded by a high one is malformed, so start becomes
                      // -1 and the method returns false.
                      break invalidBefore;
                    }
                    remaining--;
                    break;
                  }
                  if (!Character.isSurrogate(c)) {
                    remaining--;
                    continue;
                  }
                  if (Character.isHighSurrogate(c)) {
                    // A high surrogate met first going backwards has no low half after it, which
                    // is also malformed.
                    break invalidBefore;
                  }
                  pendingPair = true;
                }
              }
            }
            // Reached only through break invalidBefore; a valid walk leaves the block earlier.
            // Example: "a" plus one surrogate pair, cursor 3, count 1 visits the low then high
            // half and ends at start 1.
            start = -1;
          }
          // Walk forward by code points, counting a surrogate pair as one.
          int remainingAfter = Math.max(index, 0);
          end = text.length();
          forward: {
            if (position >= 0 && end >= position && remainingAfter >= 0) {
              invalidAfter:
              while (true) {
                boolean pendingPair = false;
                while (true) {
                  if (remainingAfter == 0) {
                    // The count is used up, so the deletion stops at the current forward position.
                    end = position;
                    break forward;
                  }
                  if (position >= end) {
                    if (pendingPair) {
                      break invalidAfter;
                    }
                    // Hitting the end with no half pair pending keeps end at text.length().
                    break forward;
                  }
                  char c = text.charAt(position);
                  if (pendingPair) {
                    if (!Character.isLowSurrogate(c)) {
                      break invalidAfter;
                    }
                    remainingAfter--;
                    position++;
                    break;
                  }
                  if (!Character.isSurrogate(c)) {
                    remainingAfter--;
                    position++;
                    continue;
                  }
                  if (Character.isLowSurrogate(c)) {
                    break invalidAfter;
                  }
                  position++;
                  pendingPair = true;
                }
              }
            }
            // Reached only through break invalidAfter, when a low surrogate has no high half
            // before it or a high surrogate is not followed by a low one.
            end = -1;
          }
          if (start == -1 || end == -1) {
            return false;
          }
        } else {
          // Counts here are UTF-16 chars, clamped to the text; cursor 3 with keyEvent 5 gives
          // start 0, and index 10 on length 6 gives end 6.
          start = Math.max(start - keyEvent, 0);
          end = Math.min(position + index, text.length());
        }
        EmojiSpan[] spans = text.getSpans(start, end, EmojiSpan.class);
        // Deletion happens only when at least one emoji span overlaps the range; with none,
        // nothing is removed even though a range was found, and false is returned.
        if (spans != null && spans.length > 0) {
          for (EmojiSpan span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            // Widens the range so a span that is only partly inside is deleted whole rather than
            // leaving half an emoji.
            start = Math.min(spanStart, start);
            end = Math.max(spanEnd, end);
          }
          int deleteStart = Math.max(start, 0);
          int deleteEnd = Math.min(end, text.length());
          // Wrapping the delete in a batch edit makes the editor report it as one change instead
          // of partial updates.
          inputConnection.beginBatchEdit();
          text.delete(deleteStart, deleteEnd);
          inputConnection.endBatchEdit();
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public Object get() {
    switch (this.kind) {
      case 19:
        {
          a7_2 flags = (a7_2) z6_2.m.l.l;
          // Kind 19 unboxes the flag and boxes it again as a Boolean; a null value would throw
          // NullPointerException on unboxing.
          boolean booleanValue = (Boolean) a7_2.a.b();
          return new Boolean(booleanValue);
        }
      case 20:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          Long value = (Long) s6_2.b.b();
          return value;
        }
      case 21:
        {
          List registered = FlagRegistry.flags;
          e8_2 flags = (e8_2) d8_2.m.l.l;
          Boolean enabled = (Boolean) e8_2.b.b();
          return enabled;
        }
      case 22:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          return (String) s6_2.l.b();
        }
      case 23:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          // The Long is narrowed to int, so a value outside int range keeps only its low 32 bits;
          // kind 27 below does the same.
          return (int) ((Long) s6_2.k0.b()).longValue();
        }
      case 24:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          return (String) s6_2.u0.b();
        }
      case 25:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          return (String) s6_2.N.b();
        }
      case 26:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          Long value = (Long) s6_2.U.b();
          return value;
        }
      case 27:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          return (int) ((Long) s6_2.K.b()).longValue();
        }
      case 28:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          Long value = (Long) s6_2.S.b();
          return value;
        }
      // Covers kinds 18 and 29 and any other kind without its own case.
      default:
        {
          List registered = FlagRegistry.flags;
          r6_2.m.get();
          Long value = (Long) s6_2.I.b();
          return value;
        }
    }
  }

  @Override
  public void accept(Object object, Object object2) {
    ServiceClient client = (ServiceClient) object;
    Completion completion = (Completion) object2;
    ClientState state = client.state;
    MultiTypeHandler handler = (MultiTypeHandler) state.handler;
    ((ServiceClient) handler.target).checkConnected();
    ServiceProxy proxy = (ServiceProxy) ((ServiceClient) handler.target).getService();
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(proxy.descriptor);
    int code = ParcelCodec.code;
    // The parcel carries the interface token and then the single int 1, sent as transaction code
    // 12.
    parcel.writeInt(1);
    proxy.transact(parcel, 12);
    // Set only after transact returns; if it throws, done stays unset and the completion is never
    // called.
    state.done = true;
    completion.complete(null);
  }

  @Override
  public Object apply(Object object) {
    switch (this.kind) {
      case 14:
        {
          Object[] values = (Object[]) object;
          NamedValue entry;
          // Example: {"id", holder} becomes NamedValue("id", holder); a three-element array
          // reports size 3 and yields null, and a wrong element type throws ClassCastException.
          if (values.length == 2) {
            Object first = values[0];
            Object second = values[1];
            String name = (String) first;
            ValueHolder holder = (ValueHolder) second;
            entry = new NamedValue(name, holder);
          } else {
            ErrorReporter.report(values.length, "Array of size 2 expected but got ");
            entry = null;
          }
          return entry;
        }
      default:
        // Every kind except 14 returns its input unchanged.
        return object;
    }
  }

  @Override
  public ViewModel b(Class object) {
    // The requested class is ignored; each call returns a new FragmentManagerViewModel built with
    // true.
    return new FragmentManagerViewModel(true);
  }

  @Override
  public ViewModel q(Class object, ModelExtras extras) {
    // The extras are ignored, so both creation paths give the same result.
    return this.b(object);
  }

  @Override
  public String lookup(String string, String string2) {
    // Always null, whatever the arguments.
    return null;
  }

  @Override
  public boolean encode(Object object, File file, Options options) {
    GifDrawable drawable = (GifDrawable) ((ThreadFactory2) object).get();
    try {
      // asReadOnlyBuffer shares the decoder's bytes but has its own position, so writing the file
      // does not move the decoder's buffer position.
      BufferFiles.write(
          ((GifFrameLoader) drawable.state.frameLoader).decoder.data.asReadOnlyBuffer(), file);
      return true;
    } catch (IOException e) {
      // Level 5 is Log.WARN; the failure is logged only when that tag allows warnings, and false
      // is returned either way.
      if (Log.isLoggable("GifEncoder", 5)) {
        Log.w("GifEncoder", "Failed to encode GIF drawable data", e);
      }
      return false;
    }
  }

  @Override
  public int getStrategy(Options options) {
    // Returns 1 for any options.
    return 1;
  }

  @Override
  public long elapsedRealtime() {
    // Monotonic time since boot, including deep sleep, so wall-clock changes do not affect it.
    return SystemClock.elapsedRealtime();
  }

  @Override
  public PingCacheEntry build(LoaderRegistry registry) {
    // Gets the registered RemoteModel to InputStream loader and wraps it in a StreamLoader with 0
    // as its second argument.
    return new StreamLoader(registry.build(RemoteModel.class, InputStream.class), 0);
  }

  @Override
  public void setDataSource(MediaMetadataRetriever inputConnection, Object object) {
    AssetFileDescriptor descriptor = (AssetFileDescriptor) object;
    // Passing the offset and length limits reading to the asset's slice, since an asset descriptor
    // can point into a larger shared file.
    inputConnection.setDataSource(
        descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
  }

  @Override
  public String toString() {
    // Only kind 15 has a custom name; every other kind uses Object's default string.
    switch (this.kind) {
      case 15:
        return "IdentityFunction";
      default:
        return super.toString();
    }
  }
}
