/*
 * Receives a selected VpnLocation and acts according to kind. Kind 0 applies the location for a
 * CountrySelectSheet through the ResidentialManager singleton. The location is applied only when
 * residential mode is enabled, the network is current, the catalog summary is known, and an ASN
 * group exists for the location id. In that case it stores the ASN, the country and a selected
 * flag, refreshes the manager, stops its scan, updates MainActivity and closes the sheet. Any
 * other kind hands the location to ResidentialLocationsController.select.
 */
package app.sheets;

import android.content.Context;

import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Residential.AsnGroup;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import app.core.AppHelpers;
import app.residential.ResidentialLocationsController;
import app.residential.VpnLocation;
import app.storage.AppUtils;
import app.ui.ResultTarget;


import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

   public final int kind;
   public final Object owner;

   public ResultConsumer(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
      case 0: {
         CountrySelectSheet sheet = (CountrySelectSheet)this.owner;
         VpnLocation location = (VpnLocation)value;
         ResidentialManager manager = ResidentialManager.INSTANCE;
         String locationId = location.id;
         ResidentialManager.checkMainThread();
         AsnGroup group = manager.findAsn(locationId);
         // If any condition fails, nothing is stored and the sheet stays open. For example, an id
         // with no ASN group leaves group null.
         if(manager.enabled && manager.isNetworkCurrent() && manager.catalogSummary.isKnown() && group != null) {
            String asn = group.asn;
            String countryCode = group.countryCode;
            // All three keys are scoped by AppHelpers.loginKey, so each login keeps its own
            // residential choice.
            AppUtils.putString(AppHelpers.loginKey("residential_asn"), asn);
            AppUtils.putString(AppHelpers.loginKey("residential_country"), countryCode);
            AppUtils.putBoolean(AppHelpers.loginKey("residential_selected"), true);
            Context context = manager.appContext;
            // The refresh needs the manager's app context. The scan is stopped whether or not a
            // refresh was requested.
            if(context != null) {
               manager.requestRefresh(context, true);
            }

            manager.stopScan();
            ResultTarget callback = sheet.resultTarget;
            if(callback != null) {
               // The result target's source is assumed to be a MainActivity, which redraws its
               // selected country before the sheet is dismissed.
               MainActivity activity = (MainActivity)callback.source;
               activity.updateSelectedCountry();
            }

            sheet.dismiss();
         }
         return;
      }
      default:
         ResidentialLocationsController.select((ResidentialLocationsController)this.owner, (VpnLocation)value);
         return;
      }

   }

   /**
    * Uses the default Consumer composition: this consumer runs first, then the given one.
    */
   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }
}
