package app.sheets;

import android.view.View;

import java.util.Objects;

import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.model.ServerGroup;
import app.probe.ProbeSelection;
import app.storage.AppUtils;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import java.util.ArrayList;

/**
 * Applies a prepared country list on the main thread, but only if the sheet and the current
 * selection still match the request.
 */
public final class ScanApplyTask implements Runnable {

   public final CountrySelectSheet sheet;
   public final long loadToken;
   public final long groupId;
   public final long serverId;
   public final String country;
   public final MultiDispatcher residentialInfo;
   public final ProbeSelection countryInfo;
   public final ServerGroup group;
   public final ArrayList items;

   public ScanApplyTask(CountrySelectSheet sheet, long loadToken, long groupId, long serverId, String country, MultiDispatcher residentialInfo, ProbeSelection countryInfo, ServerGroup group, ArrayList items) {
      this.sheet = sheet;
      this.loadToken = loadToken;
      this.groupId = groupId;
      this.serverId = serverId;
      this.country = country;
      this.residentialInfo = residentialInfo;
      this.countryInfo = countryInfo;
      this.group = group;
      this.items = items;
   }

   @Override
   public final void run() {
      CountrySelectSheet sheet = this.sheet;
      long loadToken = this.loadToken;
      long groupId = this.groupId;
      long serverId = this.serverId;
      String country = this.country;
      MultiDispatcher residentialInfo = this.residentialInfo;
      ProbeSelection countryInfo = this.countryInfo;
      ServerGroup group = this.group;
      ArrayList items = this.items;
      // A changed loadToken, a missing list or a false s() drops the result silently.
      if(loadToken == sheet.loadToken && sheet.countryList != null && sheet.isAdded()) {
         // Results are only applied while the request still matches the current state.
         if(groupId == AppHelpers.sessionGeneration && serverId == AppHelpers.getLastGroupId() && Objects.equals(country, AppHelpers.getLoginData())) {
            if(residentialInfo == null) {
               // Without catalog data the country list is reset to its empty state.
               sheet.resetCountries();
            } else {
               ResidentialManager.INSTANCE.onVpnStateChanged(residentialInfo);
               sheet.refreshResidentialState();
            }

            sheet.updateTabPanels();
            if(residentialInfo != null && countryInfo != null) {
               long newGroupId = group.id;
               // The group id is stored only when the group used differs from serverId, avoiding a
               // redundant write.
               if(newGroupId != serverId) {
                  AppUtils.putLong(AppHelpers.loginKey("last_group_id"), newGroupId);
               }

               // If the results cannot be applied the list is reloaded from scratch.
               if(!sheet.applyCountries(residentialInfo, items, countryInfo)) {
                  sheet.loadCountries();
                  return;
               }
            } else {
               View loadingView = sheet.loadingView;
               if(loadingView != null) {
                  loadingView.setVisibility(8);
                  return;
               }
            }
         } else {
            // The selection changed while preparing, so the prepared data is discarded and a fresh
            // load starts.
            sheet.loadCountries();
         }
      }

   }
}
