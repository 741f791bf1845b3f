/*
 * Static SharedPreferences helpers plus VPN tunnel setup. Every read and write goes through
 * getPrefs, so prefs must be assigned before any of them runs; writes use apply, which updates
 * memory at once and saves to disk in the background. establishVpn configures a VpnService.Builder
 * with an address, DNS servers, a default route and excluded apps, then opens the tunnel.
 */
package app.storage;

import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Service.GeneralVpnService;

import wireguard.DefaultDns;

import logging.StateChecks;

import java.util.Collections;

import java.util.ArrayList;

import app.core.TrimmedSortedList;

public abstract class AppUtils {
   public static SharedPreferences prefs;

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
    * A list is stored as key#LENGTH plus one entry per index; a stored length of 2 removes
    * key#LENGTH, key[0] and key[1], then key itself, all in one apply. A missing or negative
    * length removes only key.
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
      return getPrefs().getString(key, defaultValue);
   }

   public static boolean getBoolean2(String key, boolean defValue) {
      return getPrefs().getBoolean(key, defValue);
   }

   public static long getLong2(String key, long defValue) {
      return getPrefs().getLong(key, defValue);
   }

   /**
    * When prefs is unset, the message goes to StateChecks.raise, and null is returned if that call
    * returns.
    */
   public static SharedPreferences getPrefs() {
      if (prefs != null) {
         return prefs;
      } else {
         StateChecks.raise("Prefs class not correctly instantiated. Please call Builder.setContext().build() in the Application class onCreate.");
         return null;
      }
   }

   public static ParcelFileDescriptor establishVpn(
           GeneralVpnService service, VpnService.Builder builder, TrimmedSortedList list,
           String vpn4Address, int vpn4Netmask, int mtu, boolean routeAll
   ) {
      builder.setMtu(mtu);
      ArrayList<String> dnsServers = DefaultDns.servers;
      builder.setSession("EXAMPLEVPN")
              .addAddress(vpn4Address, vpn4Netmask);
      // routeAll sends all DNS to a single fixed address; otherwise each server in
      // DefaultDns.servers is added in list order.
      if (routeAll) {
         builder.addDnsServer("172.19.0.2");
      } else {
         for (String server : dnsServers) {
            builder.addDnsServer(server);
         }
      }

      // A route with prefix length 0 captures all IPv4 traffic into the tunnel.
      builder.addRoute("0.0.0.0", 0);
      // The app's own package is kept outside the tunnel; a failure here is swallowed and setup
      // continues.
      try {
         // استثناء تطبيقك من خلال الـ VPN
         builder.addDisallowedApplication(service.getPackageName());
      } catch (Exception ignored) {

      }
      // Extra exclusions apply only when list.perAppEnabled is set. The own package is skipped because it
      // was already excluded. An unknown package throws, and that failure is ignored so one bad
      // entry does not abort setup.
      if (list != null && list.perAppEnabled) {
         for (String app : Collections.unmodifiableList(list.entries)) {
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
    * A null descriptor is ignored; a failed close is logged through App.logVpnService with the
    * exception message and is not rethrown.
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
}
