/*
 * Reacts to shared-preference changes in a way chosen by kind and by the owner's type. Kind 0
 * posts TargetTask 14 to a CountrySelectSheet for a null key, keys ending in "_data", or
 * "username". Kind 1 reloads an AppConfig. Any other kind asks a CountryAdapter to refresh after
 * its last-connection keys change.
 */
package app.sheets;

import android.content.SharedPreferences;

import app.adapters.CountryAdapter;
import app.adapters.RefreshTask;
import app.settings.AppConfig;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

   public final int kind;
   public final Object owner;

   public PrefsListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      switch(this.kind) {
      case 0: {
         CountrySelectSheet sheet = (CountrySelectSheet)this.owner;
         // Android passes a null key when the preferences are cleared, which is treated as a
         // relevant change here.
         if(key == null || key.endsWith("_data") || key.equals("username")) {
            sheet.mainHandler.post(new app.tasks.TargetTask(14, sheet, key));
         }
         return;
      }
      case 1: {
         AppConfig config = (AppConfig)this.owner;
         // The reload and the reset of cacheStale happen under the same AppConfig.lock, so other
         // holders of the lock see both or neither.
         synchronized(AppConfig.lock) {
            config.reload();
            AppConfig.cacheStale = false;
            return;
         }
      }
      default: {
         CountryAdapter adapter = (CountryAdapter)this.owner;
         if(key != null) {
            // Suffix matching also catches prefixed variants of these keys. A key ending in
            // last_connected_country is checked first and gets RefreshTask 1.
            if(key.endsWith("last_connected_country")) {
               adapter.runOnMain(new RefreshTask(adapter, 1));
            } else if(key.endsWith("last_server_id")) {
               adapter.runOnMain(new RefreshTask(adapter, 2));
            }
         }
         return;
      }
      }
   }
}
