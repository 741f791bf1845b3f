package app.sheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.BaseVpnActivity;
import app.adapters.MultiRowAdapter;
import app.config.TrackerCategory;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Service.GeneralVpnService;

import java.util.ArrayList;

/**
 * Sheet listing the routes from TrackerCategory.defaultCategories(); on pause it may ask the VPN service to
 * switch routers.
 */
public class RouterSheet extends BaseSheetFragment {

   public RecyclerView routesList;
   public BaseVpnActivity activity;
   public boolean routerChanged = false;

   public RouterSheet() {
   }

   @Override
   public final void onPause() {
      super.onPause();
      BaseVpnActivity activity = this.activity;
      // Ask the VPN service to switch routers after the selection changed.
      if (activity != null && this.routerChanged && activity.vpnState == 4082) {
         Intent intent = new Intent(activity, GeneralVpnService.class);
         intent.setAction("ACTION_SWITCH_ROUTER");
         activity.startService(intent);
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      View view = inflater.inflate(R.layout.sheet_router, group, false);
      (this.routesList = view.findViewById(R.id.recycler_routes)).setHasFixedSize(true);
      LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
      this.routesList.setLayoutManager(manager);
      ArrayList routes = TrackerCategory.defaultCategories();
      MultiRowAdapter adapter = new MultiRowAdapter(routes, this, 1);
      this.routesList.setAdapter(adapter);
      FragmentActivity host = getActivity();
      // For any other host activity stays null, so onPause never starts the service.
      if (host instanceof BaseVpnActivity) {
         this.activity = (BaseVpnActivity) host;
      }
      return view.getRootView();
   }
}
