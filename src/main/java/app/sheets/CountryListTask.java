/*
 * Prepares the country list for a CountrySelectSheet away from its main handler. It opens a server
 * catalog, picks a server group, collects that group's servers and builds a probe selection from
 * them. It then posts a ScanApplyTask carrying the tokens captured at construction, so the
 * main-thread side can discard the result if the sheet moved on. A RuntimeException during
 * preparation posts a DelayedTask of kind 0 instead, which only hides the loading view.
 */
package app.sheets;

import android.os.Handler;

import app.callbacks.MultiDispatcher;
import app.model.ServerGroup;
import app.probe.CountryRefresher;
import app.probe.ProbeSelection;
import com.lanvonia.vpn.client.App;

import java.util.ArrayList;

public final class CountryListTask implements Runnable {

   public final CountrySelectSheet sheet;
   public final long groupId;
   public final long loadToken;
   public final long generation;
   public final String loginData;

   public CountryListTask(CountrySelectSheet sheet, long groupId, long loadToken, long generation, String loginData) {
      this.sheet = sheet;
      this.groupId = groupId;
      this.loadToken = loadToken;
      this.generation = generation;
      this.loginData = loginData;
   }

   @Override
   public final void run() {
      // The constructor's values are read into locals once and handed unchanged to whichever task
      // gets posted.
      long loadToken = this.loadToken;
      long generation = this.generation;
      String loginData = this.loginData;
      CountrySelectSheet sheet = this.sheet;
      Handler handler = sheet.mainHandler;
      try {
         // A null catalog leaves group null and the server list empty, and the selection is then
         // built for group id -1.
         MultiDispatcher catalog = App.createSession();
         ArrayList servers = new ArrayList();
         long groupId = this.groupId;
         ServerGroup group;
         if(catalog == null) {
            group = null;
         } else {
            group = catalog.findGroupById(groupId);
         }

         // Fall back to the first non-empty group when the requested one is missing.
         if(group == null && catalog != null) {
            // Example: if requested id 7 is missing and the non-empty groups are [3, 5], group 3
            // is used, and ScanApplyTask later stores 3 as the last group.
            ArrayList groups = catalog.getNonEmptyGroups();
            if(!groups.isEmpty()) {
               group = (ServerGroup)groups.get(0);
            }
         }

         if(group != null) {
            servers.addAll(group.servers);
         }

         ProbeSelection selection = CountryRefresher.buildSelection(servers, group == null ? -1L : group.id);
         handler.post(new ScanApplyTask(sheet, loadToken, generation, groupId, loginData, catalog, selection, group, servers));
      } catch (RuntimeException e) {
         // Only the exception's simple class name is logged, not its message.
         App.logVpnService("Country list preparation failed: ".concat(e.getClass().getSimpleName()));
         handler.post(new DelayedTask(sheet, loadToken, 0));
      }
   }
}
