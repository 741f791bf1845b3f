package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.Window;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import catalog.CatalogCache;

import app.probe.ChipStateNames;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Service.GeneralVpnService;

import components.ComponentBuilder;
import components.LoginRetry;

import diagnostics.DnsLog;

import display.DisplayAsn;

import wireguard.DefaultDns;

import errors.Failures;

import factories.ContextFactory;
import factories.ServiceHolder;

import formatting.LenientFormatter;

import futures.PingCacheEntry;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import logging.Logger;

import app.core.TrimmedSortedList;

import versions.VersionInfo;

public abstract class AppUtils {
   public static SharedPreferences prefs;

   public AppUtils() {
   }

   public static components.DisplayAsn createVersionComponent(final String lang, final String username) {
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
      ComponentBuilder builder = components.DisplayAsn.builder(VersionInfo.class);
      builder.type = 1;
      builder.add(LoginRetry.required(Context.class));
      builder.factory = new ContextFactory(6, lang, baseUrl);
      return builder.build();
   }

   /**
    * apply() updates the in-memory preferences at once and writes to disk in the background. A
    * crash before the write finishes can lose the value.
    */
   public static void putString(String key, String value) {
      SharedPreferences.Editor editor = getPrefs().edit();
      editor.putString(key, value);
      editor.apply();
   }

   public static void putBoolean(String key, boolean value) {
      SharedPreferences.Editor editor = getPrefs().edit();
      editor.putBoolean(key, value);
      editor.apply();
   }

   public static void putLong(String key, long value) {
      SharedPreferences.Editor editor = getPrefs().edit();
      editor.putLong(key, value);
      editor.apply();
   }

   /**
    * A list is stored as key#LENGTH plus key[0] to key[n-1]. For example, length 2 removes
    * key#LENGTH, key[0] and key[1]. A negative stored length leaves the element entries in place.
    * The plain key is always removed. All removals share one editor and one apply.
    */
   public static void removeList(String key) {
      // الحصول على SharedPreferences
      SharedPreferences preferences = getPrefs();
      SharedPreferences.Editor editor = preferences.edit();

      // التحقق مما إذا كانت القائمة محفوظة
      if (preferences.contains(key + "#LENGTH")) {
         int length = preferences.getInt(key + "#LENGTH", -1);
         if (length >= 0) {
            // محو جميع العناصر المرتبطة بالقائمة
            editor.remove(key + "#LENGTH");
            for (int i = 0; i < length; ++i) {
               editor.remove(key + "[" + i + "]");
            }
         }
      }

      // محو القائمة نفسها
      editor.remove(key);

      // حفظ التعديلات
      editor.apply();
   }

   public static String getString3(String key, String defaultValue) {
      String savedText = getPrefs().getString(key, defaultValue);
      return savedText;
   }

   public static boolean getBoolean2(String key, boolean defValue) {
      boolean savedBool = getPrefs().getBoolean(key, defValue);
      return savedBool;
   }

   public static long getLong2(String key, long defValue) {
      long savedLong = getPrefs().getLong(key, defValue);
      return savedLong;
   }

   /**
    * Every put and get helper here depends on prefs being assigned first. Until then this fails
    * instead of returning preferences.
    */
   public static SharedPreferences getPrefs() {
      if (prefs != null) {
         return prefs;
      } else {
         Failures.throwIllegalState("Prefs class not correctly instantiated. Please call Builder.setContext().build() in the Application class onCreate.");
         return null;
      }
   }

   /**
    * The future must already be done; this is checked first, so get() should not wait. An
    * interrupt during get() is remembered and get() is retried. The interrupt flag is restored
    * afterwards, including before any other failure is rethrown.
    */
   public static void getUninterruptibly(PingCacheEntry currentFuture) throws ExecutionException {
      checkStateObject(currentFuture, "Future was expected to be done: %s", currentFuture.isDone());

      boolean interrupted = false;
      while (true) {
         try {
            currentFuture.get();
            break;
         } catch (InterruptedException e) {
            interrupted = true;
         } catch (Throwable th) {
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
            throw th;
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }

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

   /**
    * Builds and starts the tunnel. establish() returns null if the app is not prepared as a VPN or
    * permission has been revoked.
    */
   public static ParcelFileDescriptor establishVpn(
           GeneralVpnService service, VpnService.Builder builder, TrimmedSortedList list,
           String vpn4Address, int vpn4Netmask, int mtu, boolean routeAll
   ) {
      builder.setMtu(mtu);
      ArrayList<String> list2 = DefaultDns.servers;
      builder.setSession("EXAMPLEVPN")
              .addAddress(vpn4Address, vpn4Netmask);
      // With routeAll, only the single in-tunnel DNS address is configured. Otherwise every entry
      // of DefaultDns.servers is added.
      if (routeAll) {
         builder.addDnsServer("172.19.0.2");
      } else {
         for (String server : DefaultDns.servers) {
            builder.addDnsServer(server);
         }
      }

      // A zero-length prefix routes all IPv4 traffic into the tunnel.
      builder.addRoute("0.0.0.0", 0);
      try {
         // استثناء تطبيقك من خلال الـ VPN
         builder.addDisallowedApplication(service.getPackageName());
      } catch (Exception ignored) {

      }
      // Extra exclusions apply only when list.flag is set. The own package is skipped because it
      // was already excluded. An unknown package throws, and that failure is ignored so one bad
      // entry does not abort setup.
      if (list != null && list.flag) {
         for (String app : DesugarCollections.unmodifiableList(list.entries)) {
            if (!service.getPackageName().equals(app)) {
               try {
                  // استثناء التطبيقات المختارة
                  builder.addDisallowedApplication(app);
               } catch (Exception ignored) {

               }
            }
         }
      }
      return builder.establish();
   }

   /**
    * Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2. For example, 3 gives -1 ^ 1 = -2. The
    * unsigned shift keeps the top bit from being sign-extended.
    */
   public static int decodeZigZag(int i) {
      return (-(i & 1)) ^ (i >>> 1);
   }

   public static long decodeZigZagLong(long i) {
      return (-(i & 1)) ^ (i >>> 1);
   }

   /**
    * A null descriptor is ignored. Close failures are logged and never propagated.
    */
   public static void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
      if (parcelFileDescriptor == null) {
         return;
      }
      try {
         parcelFileDescriptor.close();
      } catch (Exception e) {
         App.logVpnService("fileDescriptor exception:" + e.getMessage());
         e.fillInStackTrace();
      }
   }

   /**
    * Returns the wrapper for a primitive, for example int gives Integer.class. Any other class is
    * returned unchanged. The argument must be non-null and also a reflection.CatalogCache, or the
    * cast fails.
    */
   public static final Class wrapPrimitiveClass(reflection.CatalogStore catalogStoreVar) {
      catalogStoreVar.getClass();
      Class clazz = ((reflection.CatalogCache) catalogStoreVar).getJavaClass();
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

   public abstract TransformationMethod applyTransformation(TransformationMethod method);

   public abstract void setActive(boolean active);
   public abstract boolean isEnabled();
   public abstract void setLoading(boolean loading);

   public abstract String decodeUtf8(byte[] bytes, int startIndex, int endIndex) throws InvalidProtocolBufferException;
   public abstract int encodeField(int fieldNumber, int type, String value, byte[] buffer);
   public abstract InputFilter[] applyFilters(InputFilter[] inputFilters);

   /**
    * Only builds a message for a bound already known to be bad. The negative index case is tested
    * before size, and a negative size is an argument error rather than an index message.
    */
   public static String formatIndexError(int index, int size, String desc) {
      if (index < 0) {
         return LenientFormatter.format("%s (%s) must not be negative", desc, index);
      } else if (size < 0) {
         Logger.throwIllegalArgument(ChipStateNames.concat(size, "negative size: "));
         return null;
      } else {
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
      DnsLog.throwIllegalArgument();
   }

   /**
    * Valid element indexes run from 0 to size - 1; index 3 with size 3 fails. A non-negative index
    * with a negative size is reported as an illegal argument, not as an index error.
    */
   public static void checkElementIndex(int index, int size) {
      if (index >= 0 && index < size) {
         return;
      }
      String message;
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
      if (obj == null) {
         DnsLog.throwNullPointer(errorMessage);
      }
   }

   /**
    * A position may equal size, one past the last element, so index 3 with size 3 passes.
    */
   public static void checkPositionIndex(int index, int size) {
      if (index < 0 || index > size) {
         DnsLog.throwIndexOutOfBounds(formatIndexError(index, size, "index"));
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
            badPositionIndexes = (end < 0 || end > size) ? formatIndexError(end, size, "end index")
                    : LenientFormatter.format("end index (%s) must not be less than start index (%s)", new Object[]{Integer.valueOf(end), Integer.valueOf(start)});
         } else {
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
      DnsLog.throwIllegalState(message);
   }

   public static void checkStateMessage(String errorMessage, boolean expression) {
      if (expression) {
         return;
      }
      DnsLog.throwIllegalState(errorMessage);
   }
}
