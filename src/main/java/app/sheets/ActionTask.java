/*
 * Runs one action on a CountrySelectSheet, chosen by the integer code given at construction. Codes
 * 0, 1 and 2 refresh the residential state, check the VPN tab or update the tab panels. Any other
 * code restarts the country scan when CountryRefresher allows it. That restart finishes the list's
 * running animations, deletes the stored scan results, resets the shared CountryRefresher progress
 * fields, bumps its generation and starts a new probe.
 */
package app.sheets;

import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppHelpers;
import app.garderio.ErrorFormatter;
import app.probe.CountryRefresher;
import app.storage.AppUtils;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

public final class ActionTask implements Runnable {

   public final int action;
   public final CountrySelectSheet target;

   public ActionTask(CountrySelectSheet target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void run() {
      // Codes are matched exactly: a value such as 3 or -1 falls into the scan reset below.
      switch(this.action) {
      case 0:
         this.target.refreshResidentialState();
         break;
      case 1:
         this.target.tabGroup.check(R.id.tab_vpn);
         break;
      case 2:
         this.target.updateTabPanels();
         break;
      default:
         CountryRefresher state = CountryRefresher.INSTANCE;
         if(state.canRefresh()) {
            RecyclerView countryList = this.target.countryList;
            // Pending item animations are ended before the list's underlying results are wiped.
            if(countryList != null && countryList.getItemAnimator() != null) {
               this.target.countryList.getItemAnimator().endAnimations();
            }

            if(state.canRefresh()) {
               state.cancelProbe();
               // Drop all stored scan results before starting over.
               String prefix = ErrorFormatter.resultKey("");
               SharedPreferences preferences = AppUtils.getPrefs();
               SharedPreferences.Editor editor = preferences.edit();
               // All matching keys are removed through one editor, and apply() commits them
               // together without blocking this thread.
               for (String key : preferences.getAll().keySet()) {
                  if (key.startsWith(prefix)) {
                     editor.remove(key);
                  }
               }
               editor.apply();
               // The last result id is cleared, and the timestamp is set to now rather than zero.
               AppUtils.putString(AppHelpers.loginKey("last_country_result_id"), null);
               AppUtils.putLong(AppHelpers.loginKey("last_country_result_timestamp"), System.currentTimeMillis());
               // The progress fields return to their starting values, with countryIndex 0, so the
               // new probe begins from the first country with retry enabled.
               state.hasNoServers = false;
               state.cycling = false;
               state.refreshOrder.clear();
               state.countryIndex = 0;
               state.probing = true;
               state.pendingRetry = true;
               state.bumpGeneration();
               App.logVpnService("UI results reset: starting a new initial scan");
               state.startProbe(-1L);
            }
         }
      }

   }
}
