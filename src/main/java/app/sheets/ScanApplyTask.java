/*
 * Applies the result prepared by CountryListTask on the sheet's main handler. First it checks that
 * the request is still the sheet's current one. Then it checks that nothing it was prepared
 * against has changed since: the session generation, the last group id and the login data. Stale
 * requests start a fresh loadCountries instead. Current ones reset the country list or pass the
 * catalog to ResidentialManager, update the tab panels, save a substituted group id, and apply the
 * countries or hide the loading view.
 */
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

public final class ScanApplyTask implements Runnable {

   public final CountrySelectSheet sheet;
   public final long loadToken;
   public final long generation;
   public final long groupId;
   public final String loginData;
   public final MultiDispatcher catalog;
   public final ProbeSelection selection;
   public final ServerGroup group;
   public final ArrayList items;

   public ScanApplyTask(CountrySelectSheet sheet, long loadToken, long generation, long groupId, String loginData, MultiDispatcher catalog, ProbeSelection selection, ServerGroup group, ArrayList items) {
      this.sheet = sheet;
      this.loadToken = loadToken;
      this.generation = generation;
      this.groupId = groupId;
      this.loginData = loginData;
      this.catalog = catalog;
      this.selection = selection;
      this.group = group;
      this.items = items;
   }

   @Override
   public final void run() {
      CountrySelectSheet sheet = this.sheet;
      long loadToken = this.loadToken;
      long generation = this.generation;
      long groupId = this.groupId;
      String loginData = this.loginData;
      MultiDispatcher catalog = this.catalog;
      ProbeSelection selection = this.selection;
      ServerGroup group = this.group;
      ArrayList items = this.items;
      // A changed loadToken, a missing list or a false isAdded() drops the result silently.
      if(loadToken == sheet.loadToken && sheet.countryList != null && sheet.isAdded()) {
         // Results are only applied while the request still matches the current state.
         if(generation == AppHelpers.sessionGeneration && groupId == AppHelpers.getLastGroupId() && Objects.equals(loginData, AppHelpers.getLoginData())) {
            // A null catalog means preparation found no catalog, so the country list is reset
            // instead of updating residential state.
            if(catalog == null) {
               sheet.resetCountries();
            } else {
               ResidentialManager.INSTANCE.onVpnStateChanged(catalog);
               sheet.refreshResidentialState();
            }

            // Tab panels are updated whether or not a catalog exists.
            sheet.updateTabPanels();
            if(catalog != null && selection != null) {
               long newGroupId = group.id;
               // The group id is stored only when the group used differs from groupId, avoiding a
               // redundant write.
               if(newGroupId != groupId) {
                  // Example: requested group 7 was missing and fallback group 3 was used, so 3
                  // becomes the stored last group and later loads ask for it directly.
                  AppUtils.putLong(AppHelpers.loginKey("last_group_id"), newGroupId);
               }

               // If applyCountries returns false, the load is started again rather than leaving
               // the list partly applied.
               if(!sheet.applyCountries(catalog, items, selection)) {
                  sheet.loadCountries();
                  return;
               }
            } else {
               // With no catalog or no selection there is nothing to show, and only the loading
               // view is hidden.
               View loadingView = sheet.loadingView;
               if(loadingView != null) {
                  loadingView.setVisibility(View.GONE);
                  return;
               }
            }
         } else {
            // The session, group or login changed while the list was being prepared, so a new load
            // replaces this result.
            sheet.loadCountries();
         }
      }

   }
}
