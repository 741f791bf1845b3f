package app.sheets;

import android.os.Handler;

import app.callbacks.MultiDispatcher;
import app.model.ServerGroup;
import app.probe.CountryRefresher;
import app.probe.ProbeSelection;
import com.lanvonia.vpn.client.App;

import java.util.ArrayList;

/**
 * Builds the server list for a group and posts the result to the sheet's main handler.
 */
public final class CountryListTask implements Runnable {

   public final CountrySelectSheet sheet;
   public final long loadToken;
   public final long groupId;
   public final long serverId;
   public final String country;

   public CountryListTask(CountrySelectSheet sheet, long loadToken, long groupId, long serverId, String country) {
      this.sheet = sheet;
      this.loadToken = loadToken;
      this.groupId = groupId;
      this.serverId = serverId;
      this.country = country;
   }

   @Override
   public final void run() {
      long groupId = this.groupId;
      long serverId = this.serverId;
      String country = this.country;
      CountrySelectSheet sheet = this.sheet;
      Handler handler = sheet.mainHandler;
      try {
         MultiDispatcher catalog = App.createSession();
         ArrayList servers = new ArrayList();
         long loadToken = this.loadToken;
         ServerGroup group;
         // Without a catalog there is no group, and an empty list with group id -1 is passed on.
         if(catalog == null) {
            group = null;
         } else {
            group = catalog.findGroupById(loadToken);
         }

         // Fall back to the first non-empty group when the requested one is missing.
         if(group == null && catalog != null) {
            // Only the first non-empty group is used; with none, group stays null.
            ArrayList groups = catalog.getNonEmptyGroups();
            if(!groups.isEmpty()) {
               group = (ServerGroup)groups.get(0);
            }
         }

         if(group != null) {
            servers.addAll(group.servers);
         }

         ProbeSelection selection = CountryRefresher.buildSelection(servers, group == null ? -1L : group.id);
         handler.post(new ScanApplyTask(sheet, groupId, serverId, loadToken, country, catalog, selection, group, servers));
      } catch (RuntimeException e) {
         App.logVpnService("Country list preparation failed: ".concat(e.getClass().getSimpleName()));
         handler.post(new DelayedTask(sheet, groupId, 0));
      }
   }
}
