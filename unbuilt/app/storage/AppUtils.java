// Holds the library members of app.storage.AppUtils moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by the moved members
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.Window;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import catalog.CatalogCache;

import app.probe.ChipStateNames;

import components.ComponentBuilder;
import components.LoginRetry;

import diagnostics.StateChecks;

import display.DisplayAsn;

import factories.ContextFactory;
import factories.ServiceHolder;

import formatting.LenientFormatter;

import futures.PingCacheEntry;

import java.util.concurrent.ExecutionException;
import logging.Logger;


import versions.VersionInfo;

// AppUtils() constructor
   public AppUtils() {
   }

// createVersionComponent / createContextComponent (Firebase component registrar)
   public static components.DisplayAsn createVersionComponent(final String lang, final String username) {
      // The VersionInfo is created here, before build(), and captured by the factory;
      // createContextComponent instead hands lang and baseUrl to its factory and makes no
      // VersionInfo itself.
      VersionInfo version = new VersionInfo(lang, username);
      ComponentBuilder builder = components.DisplayAsn.builder(VersionInfo.class);
      builder.type = 1;
      builder.factory = new ServiceHolder(9, version);
      return builder.build();
   }

   /**
    * The component declares Context as a required dependency, so it is only built where a Context
    * can be supplied.
    */
   public static components.DisplayAsn createContextComponent(final String lang, final CatalogCache baseUrl) {
      // Registers under VersionInfo.class, the same class as createVersionComponent, so both
      // components describe the same provided type.
      ComponentBuilder builder = components.DisplayAsn.builder(VersionInfo.class);
      builder.type = 1;
      builder.add(LoginRetry.required(Context.class));
      builder.factory = new ContextFactory(6, lang, baseUrl);
      return builder.build();
   }

// getUninterruptibly (Guava Futures)
   /**
    * The future must already be done; this is checked first, so get() should not wait. An
    * interrupt during get() is remembered and get() is retried. The interrupt flag is restored
    * afterwards, including before any other failure is rethrown.
    */
   public static void getUninterruptibly(PingCacheEntry currentFuture) throws ExecutionException {
      // Runs before the loop, so a future that is not done is reported as an illegal state,
      // formatted with the future itself, instead of being waited on.
      checkStateObject(currentFuture, "Future was expected to be done: %s", currentFuture.isDone());

      // interrupted is never reset inside the loop, so a single interrupt is enough for the flag
      // to be restored on whichever exit is taken.
      boolean interrupted = false;
      while (true) {
         try {
            // The value returned by get() is discarded; only normal completion or failure matters
            // here.
            currentFuture.get();
            break;
         } catch (InterruptedException e) {
            interrupted = true;
         } catch (Throwable th) {
            // Catching Throwable and rethrowing it is allowed with only ExecutionException
            // declared, since InterruptedException is caught above and the rethrow keeps the
            // precise types get() can throw, plus unchecked ones.
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
            throw th;
         }
      }
      // Example: one interrupt followed by a normal result leaves the loop by break, and the
      // thread is re-interrupted here before returning.
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }

// setSystemUiHidden (WindowCompat-style insets controller)
   public static void setSystemUiHidden(Window window, boolean hide) {
      int apiVersion = Build.VERSION.SDK_INT;
      // API 35 and later, and API 30 and later, use separate helpers. Older releases fall back to
      // the view visibility flags below.
      if (apiVersion >= 35) {
         DisplayAsn.applyApi35(window, hide);
      } else if (apiVersion >= 30) {
         DisplayAsn.applyApi30(window, hide);
      } else {
         // لنظام أقدم، استخدم تلك الأعلام بفاعلية
         View decorView = window.getDecorView();
         int flags = decorView.getSystemUiVisibility();
         // hide clears the 0x700 bits and otherwise sets them. All other visibility bits are kept.
         decorView.setSystemUiVisibility(hide ? (flags & ~0x700) : (flags | 0x700));
      }
   }

// decodeZigZag / decodeZigZagLong (protobuf)
   /**
    * Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2. For example, 3 gives -1 ^ 1 = -2. The
    * unsigned shift keeps the top bit from being sign-extended.
    */
   public static int decodeZigZag(int i) {
      // More examples: 4 gives 0 ^ 2 = 2, and 0xFFFFFFFF gives -1 ^ 0x7FFFFFFF = 0x80000000, the
      // smallest int.
      return (-(i & 1)) ^ (i >>> 1);
   }

   public static long decodeZigZagLong(long i) {
      // Same mapping on 64 bits; i & 1 is a long, so its negation is all ones exactly when the low
      // bit is set.
      return (-(i & 1)) ^ (i >>> 1);
   }

// wrapPrimitiveClass (Kotlin reflection)

   /**
    * Returns the wrapper for a primitive, for example int gives Integer.class. Any other class is
    * returned unchanged. The argument must be non-null and also a reflection.CatalogCache, or the
    * cast fails.
    */
   public static final Class wrapPrimitiveClass(reflection.CatalogStore catalogStoreVar) {
      // Called only for its side effect: a null argument throws NullPointerException here, before
      // the cast and getJavaClass().
      catalogStoreVar.getClass();
      Class clazz = ((reflection.CatalogCache) catalogStoreVar).getJavaClass();
      // The switch covers all nine primitive names, void included, so the final return is reached
      // only for classes that are not primitive.
      if (clazz.isPrimitive()) {
         switch (clazz.getName()) {
            case "double":
               return Double.class;
            case "float":
               return Float.class;
            case "long":
               return Long.class;
            case "int":
               return Integer.class;
            case "short":
               return Short.class;
            case "byte":
               return Byte.class;
            case "boolean":
               return Boolean.class;
            case "char":
               return Character.class;
            case "void":
               return Void.class;
         }
      }
      return clazz;
   }

// abstract methods (emoji / protobuf helpers)
   public abstract TransformationMethod applyTransformation(TransformationMethod method);

   public abstract void setActive(boolean active);
   public abstract boolean isEnabled();
   public abstract void setLoading(boolean loading);

   /**
    * The checked InvalidProtocolBufferException lets an implementation reject the bytes between
    * startIndex and endIndex, and callers must handle it.
    */
   public abstract String decodeUtf8(byte[] bytes, int startIndex, int endIndex) throws InvalidProtocolBufferException;
   public abstract int encodeField(int fieldNumber, int type, String value, byte[] buffer);
   public abstract InputFilter[] applyFilters(InputFilter[] inputFilters);

// Preconditions checks (formatIndexError ... checkStateMessage)
   /**
    * Only builds a message for a bound already known to be bad. The negative index case is tested
    * before size, and a negative size is an argument error rather than an index message.
    */
   public static String formatIndexError(int index, int size, String desc) {
      // Example: index -1 with desc "index" gives "index (-1) must not be negative", whatever size
      // is.
      if (index < 0) {
         return LenientFormatter.format("%s (%s) must not be negative", desc, index);
      } else if (size < 0) {
         // The message joins the prefix with size; callers get null only if this call returns
         // normally.
         Logger.throwIllegalArgument(ChipStateNames.concat(size, "negative size: "));
         return null;
      } else {
         // Example: index 5, size 3, desc "end index" gives "end index (5) must not be greater
         // than size (3)".
         return LenientFormatter.format("%s (%s) must not be greater than size (%s)", desc, index, size);
      }
   }

   /**
    * In the check helpers the condition comes last. The message is only formatted when the check
    * fails, but the caller still evaluates and boxes the arguments on every call.
    */
   public static void checkArgumentInt(int i, String errorMessageTemplate, boolean expression) {
      if (expression) {
         return;
      }
      // Here the int parameter is boxed only inside format, on the failure path.
      String message = LenientFormatter.format(errorMessageTemplate, i);
      Logger.throwIllegalArgument(message);
   }

   public static void checkArgumentLong(long j, String errorMessageTemplate, boolean expression) {
      if (expression) {
         return;
      }
      String message = LenientFormatter.format(errorMessageTemplate, j);
      Logger.throwIllegalArgument(message);
   }

   public static void checkArgumentObject(Object obj, String errorMessageTemplate, boolean expression) {
      if (expression) {
         return;
      }
      String message = LenientFormatter.format(errorMessageTemplate, obj);
      Logger.throwIllegalArgument(message);
   }

   /**
    * The message is handed over as given, with no template formatting.
    */
   public static void checkArgumentMessage(String errorMessage, boolean expression) {
      if (expression) {
         return;
      }
      Logger.throwIllegalArgument(errorMessage);
   }

   public static void checkArgument(boolean expression) {
      if (expression) {
         return;
      }
      // Goes through StateChecks with no message at all, unlike the variants above that pass a
      // message to Logger.
      StateChecks.throwIllegalArgument();
   }

   /**
    * Valid element indexes run from 0 to size - 1; index 3 with size 3 fails. A non-negative index
    * with a negative size is reported as an illegal argument, not as an index error.
    */
   public static void checkElementIndex(int index, int size) {
      // One test covers both bounds, so the message-building branches below run only on failure.
      if (index >= 0 && index < size) {
         return;
      }
      String message;
      // Example: index 7 with size 5 gives "index (7) must be less than size (5)", while index -2
      // takes the else branch and gets the negative message.
      if (index >= 0) {
         if (size < 0) {
            Logger.throwIllegalArgument(ChipStateNames.concat(size, "negative size: "));
            return;
         }
         message = LenientFormatter.format("%s (%s) must be less than size (%s)", new Object[]{"index", Integer.valueOf(index), Integer.valueOf(size)});
      } else {
         message = LenientFormatter.format("%s (%s) must not be negative", new Object[]{"index", Integer.valueOf(index)});
      }
      throw new IndexOutOfBoundsException(message);
   }

   public static void checkNotNull(Object obj, String errorMessage) {
      // Unlike the other checks, the message is not formatted and the object is not returned to
      // the caller.
      if (obj == null) {
         StateChecks.throwNullPointer(errorMessage);
      }
   }

   /**
    * A position may equal size, one past the last element, so index 3 with size 3 passes.
    */
   public static void checkPositionIndex(int index, int size) {
      // With size 3, index -1 gets the negative message and index 4 gets "index (4) must not be
      // greater than size (3)" from formatIndexError.
      if (index < 0 || index > size) {
         StateChecks.throwIndexOutOfBounds(formatIndexError(index, size, "index"));
      }
   }

   /**
    * Requires 0 <= start <= end <= size. The message reports the first bad bound in order: start,
    * then end, then end before start.
    */
   public static void checkPositionIndexes(int start, int end, int size) {
      String badPositionIndexes;
      if (start < 0 || end < start || end > size) {
         if (start >= 0 && start <= size) {
            // Example: start 2, end 1, size 5 has both bounds in range, so the order message
            // applies: "end index (1) must not be less than start index (2)".
            badPositionIndexes = (end < 0 || end > size) ? formatIndexError(end, size, "end index")
                    : LenientFormatter.format("end index (%s) must not be less than start index (%s)", new Object[]{Integer.valueOf(end), Integer.valueOf(start)});
         } else {
            // A bad start is reported even when end is also bad; start 6 with size 5 gives "start
            // index (6) must not be greater than size (5)".
            badPositionIndexes = formatIndexError(start, size, "start index");
         }
         throw new IndexOutOfBoundsException(badPositionIndexes);
      }
   }

   /**
    * Same pattern as the argument checks, but reports an illegal state.
    */
   public static void checkStateObject(Object obj, String errorMessageTemplate, boolean expression) {
      if (expression) {
         return;
      }
      String message = LenientFormatter.format(errorMessageTemplate, obj);
      // The same template-then-throw order as checkArgumentObject, but the formatted message goes
      // to StateChecks.throwIllegalState.
      StateChecks.throwIllegalState(message);
   }

   public static void checkStateMessage(String errorMessage, boolean expression) {
      if (expression) {
         return;
      }
      StateChecks.throwIllegalState(errorMessage);
   }
