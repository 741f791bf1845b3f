/*
 * Base activity shared by the app's VPN screens: it binds to the VPN service and the kill switch
 * service while resumed, listens for their broadcasts, and funnels every state integer it learns
 * into onVpnStateChanged, which updates residential scanning and then calls the subclass's
 * updateVpnState. A connection starts in startVpnConnection, which checks the current selection,
 * records it in the requested* fields and asks VpnService for consent. The consent result, or a
 * direct call when consent already exists, reaches onActivityResult with request code 15. That
 * method checks the recorded selection again, builds the server and location lists as JSON and
 * starts the VPN service with ACTION_START. Alert and progress dialogs are held in fields so that
 * those created while paused are shown on resume. The pending request state is saved in the
 * instance state so that it survives recreation.
 */
package app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;
import app.callbacks.MultiDispatcher;
import app.config.GeoLocation;
import app.config.LocationGroup;
import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.ipc.IKillSwitchServiceInterface;
import app.ipc.IVpnServiceInterface;
import app.ipc.KillSwitchServiceProxy;
import app.ipc.VpnServiceProxy;
import app.model.GeoLocationEntry;
import app.model.ServerEntry;
import app.model.ServerGroup;
import app.model.ServerEndpoint;
import app.config.ConfigStore;
import app.storage.AppUtils;
import app.tracking.ConnectionTracker;
import app.ui.InsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.gson.Gson;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.ReceiverRegistration;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.AsnGroup;
import com.lanvonia.vpn.client.Residential.ResidentialManager;
import com.lanvonia.vpn.client.Service.GeneralVpnService;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;
import com.lanvonia.vpn.client.Service.SessionObserver;

import java.util.ArrayList;

/**
 * Subclasses must implement updateVpnState. The activity itself is the ServiceConnection for both
 * service binds, so onServiceConnected tells them apart by component class name.
 */
public abstract class BaseVpnActivity extends AppCompatActivity implements ServiceConnection {
	/**
	 * Set in onServiceConnected and cleared on disconnect, so every caller checks it for null
	 * before making a remote call.
	 */
	public IVpnServiceInterface vpnService  = null;
	/**
	 * onVpnStateChanged overwrites this on every state; isVpnArmed and OnDnsFilteringChanged
	 * compare it with 4082.
	 */
	public int vpnState = -1; // Sentinel: "No state received from service yet"

	/**
	 * Makes endSession run at most once per activity instance.
	 */
	public boolean sessionTerminated;
	/**
	 * Username captured in onCreate; if it was non-empty and the current username is empty on
	 * resume, the session is ended.
	 */
	public String sessionLogin;
	/**
	 * True between resumeBase and pauseBase; showAlertDialog and showProgressDialog only show
	 * dialogs while it is set.
	 */
	public boolean resumed;
	/**
	 * Built in onCreate, registered in onResume and unregistered in onPause, so it exists before
	 * the first registration.
	 */
	public ServiceStateReceiver  vpnReceiver;
	public ServiceStateReceiver  killSwitchReceiver;
	/**
	 * The constructor sets its mode to "existing_connection"; it switches to "new_connection" when
	 * a connection attempt starts, unless pinned is set.
	 */
	public final ConnectionTracker connectionMode = new ConnectionTracker();
	/**
	 * Blocks re-entry into startVpnConnection. It is cleared on every failure path, on a refused
	 * consent, and when state 4081, 4082 or 4084 arrives.
	 */
	public boolean connecting;
	/**
	 * Set only after startVpnConnection's checks pass, and saved across recreation.
	 * onActivityResult refuses to start the service unless it is still set, and clears it before
	 * doing any work, so a single request starts at most once.
	 */
	public boolean connectionPrepared;
	/**
	 * Static, so it is shared by every instance in the process; only the first initSystemUi call
	 * in a process may request the notification permission.
	 */
	public static boolean firstLaunch = true;

	public ProgressDialog progressDialog;
	public AlertDialog alertDialog;

	/**
	 * Added to the session observers in onResume and removed in onPause, so it receives session
	 * events only while the activity is in the foreground.
	 */
	public final SessionObserver apiListener=new SessionObserver(this, 1);
	/**
	 * The requested* fields snapshot the selection at startVpnConnection time; onActivityResult
	 * compares them with the live state to reject a selection that changed while the consent
	 * screen was open.
	 */
	public boolean requestedResidential;
	public long requestedLogin;
	public String requestedCountry;
	public String requestedResidentialIdentity;
	/**
	 * Called last by onVpnStateChanged, after connecting and the residential state have already
	 * been updated.
	 */
	public abstract void updateVpnState(int state);

	public BaseVpnActivity() {
		connectionMode.mode = "existing_connection";
	}

	/**
	 * Adds one ProxyConfig per endpoint and one LocationGroup that holds only the locations of
	 * kind 1. For example, 3 endpoints and locations of kinds 1, 2 and 1 give 3 configs and one
	 * group with 2 locations. A null entry, or a null server list, adds nothing, not even a group.
	 * locations is iterated without a check, so it must be non-null when servers is.
	 */
	public static void collectServers(ServerEntry src,ArrayList<ProxyConfig>dst,ArrayList<LocationGroup>countries){if(src==null||src.servers==null)return;
		for(ServerEndpoint s:src.servers)dst.add(new ProxyConfig(src,s));
		LocationGroup l=new LocationGroup(src.name,src.id);
		for(GeoLocationEntry a:src.locations)if(a.kind==1){
			GeoLocation location=new GeoLocation();
			location.latitude=a.latitude;
			location.longitude=a.longitude;
			location.thresholdLatitude=a.thresholdLatitude;
			location.thresholdLongitude=a.thresholdLongitude;
			l.vpnLocations.add(location);
		}
		countries.add(l);
	}

	/**
	 * Calls super.onCreate itself, so onCreate must call it first and only once; it also sets the
	 * orientation and creates the notification channels.
	 */
	public final void initSystemUi(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Display display  = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		// For example, 1080×2400 px at 420 dpi gives about 2.57 by 5.71 inches, a 6.27-inch
		// diagonal, so the activity stays in portrait. 1600×2560 px at 213 dpi gives about 14.2
		// inches, so it uses the full sensor.
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
		// Phones are locked to portrait; tablets and TVs rotate freely.
		if (diagonalInches >= 7.0 || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26 on; recreating a channel that already exists with the
		// same values does nothing, so running this in every activity is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(App.vpnServiceChannelName, App.vpnServiceChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
			NotificationChannel share = new NotificationChannel(App.shareConnectionChannelName, App.shareConnectionChannelName, NotificationManager.IMPORTANCE_DEFAULT);notificationManager.createNotificationChannel(share);
			NotificationChannel killSwitch = new NotificationChannel(App.killSwitchChannelName,App.killSwitchChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(killSwitch);
			NotificationChannel disconnected = new NotificationChannel(App.disconnectChannelName,App.disconnectChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(disconnected);
			NotificationChannel push = new NotificationChannel(App.pushNotificationsChannelName,App.pushNotificationsChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(push);
		}
		// Requested only on API 33+ and only by the first instance in the process; the answer
		// comes back in onRequestPermissionsResult with code 101.
		if (firstLaunch) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
				}
			}
		}
		// Cleared whether or not a request was made, so later activities never ask.
		firstLaunch=false;
	}

	public final void pauseBase() {
		super.onPause();
		resumed=false;
	}

	/**
	 * Also shows dialogs that showAlertDialog or showProgressDialog stored while the activity was
	 * paused.
	 */
	public final void resumeBase() {
		super.onResume();
		resumed=true;
		if (alertDialog!=null && !alertDialog.isShowing()) {
				alertDialog.show();
		}
		if (progressDialog!=null && !progressDialog.isShowing()) {
				progressDialog.show();
		}
	}

	@Override
	public void onPause() {
		// The observer is removed first so no session callback arrives while the activity is
		// tearing down its bindings.
		ApiHolder.instance.sessionObservers.remove(apiListener);
		pauseBase();
		// unbindService and unregisterReceiver throw IllegalArgumentException when nothing is
		// registered, for example if onResume failed part way, so each is caught and logged
		// separately and one failure does not skip the others.
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			App.logKillSwitch("VPN service unbind skipped: " + e);
		}
		try {
			unregisterReceiver(vpnReceiver);
		} catch (IllegalArgumentException e) {
			App.logKillSwitch("VPN broadcast receiver unregister skipped: " + e);
		}
		try {
			unregisterReceiver(killSwitchReceiver);
		} catch (IllegalArgumentException e) {
			App.logKillSwitch("Kill switch receiver unregister skipped: " + e);
		}
		VpnSessionManager api=ApiHolder.instance;
		// Posted to the main handler with mode 1; onResume posts the same runnable with mode 0.
		api.mainHandler.post(new ReceiverRegistration(api, this, 1));
	}

	@Override
	public void onResume() {
		resumeBase();
		// The DNS filtering switch is refreshed from the stored setting for the current login each
		// time the activity resumes.
		CompoundButton sw = findViewById(R.id.switch_dns_filtering);
		if (sw != null) {
			String s = AppHelpers.loginKey("dns_filtering_enable");
			sw.setChecked(AppUtils.getBoolean2(s, false));
		}
		Intent intent = new Intent(getBaseContext(), GeneralVpnService.class);
		// BIND_AUTO_CREATE creates the VPN service if needed. The kill switch bind uses flags 0
		// and never creates that service; if that bind is refused, the switch is synced as not
		// running.
		bindService(intent, this, Context.BIND_AUTO_CREATE);
		if (!bindService(new Intent(getBaseContext(), KillSwitchVpnService.class), this, 0)) {
			syncKillSwitch(false);
		}
		syncPerAppSwitch();
		// On API 33+ both receivers are registered as not exported, so broadcasts from other apps
		// cannot reach them.
		IntentFilter intentFilter = new IntentFilter("LANVONIA_VPN_SERVICE_BROADCAST_INTENT");
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(vpnReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(vpnReceiver, intentFilter);
		IntentFilter filter = new IntentFilter("KILL_SWITCH_VPN_SERVICE_BROADCAST_INTENT");
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(killSwitchReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(killSwitchReceiver, filter);
		VpnSessionManager api=ApiHolder.instance;
		api.sessionObservers.add(apiListener);
		// A login present at creation but gone now means the user was signed out elsewhere, so the
		// activity ends the session.
		if(!sessionLogin.isEmpty()&&AppHelpers.getUsername().isEmpty())endSession();
		// The splash screen and signed-out users skip the mode 0 registration.
		if(!(this instanceof SplashActivity) && !AppHelpers.getUsername().isEmpty())api.mainHandler.post(new ReceiverRegistration(api, this, 0));
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
		}
		if (alertDialog!=null && alertDialog.isShowing()) {
				alertDialog.dismiss();
		}
	}
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {

		if (name.getClassName().equals(GeneralVpnService.class.getName())) {
			// A binder from this process is used directly; others are wrapped in a proxy.
			if (binder == null) {
				vpnService = null;
			} else {
				// The descriptor string must match the one the service's binder uses, otherwise
				// every binder is wrapped in a proxy.
				IInterface local = binder.queryLocalInterface("com.lanvonia.vpn.client.SingBoxVPNServiceInterface");
				if (local instanceof IVpnServiceInterface) {
					vpnService = (IVpnServiceInterface) local;
				} else {
					VpnServiceProxy proxy = new VpnServiceProxy();
					proxy.remote = binder;
					vpnService = proxy;
				}
			}
			if (vpnService == null) return;
			try {
				// Pushes the service's current state at once so the UI does not wait for a
				// broadcast; if the remote call fails, the state is treated as 4081.
				onVpnStateChanged(vpnService.getState());
			} catch (RemoteException e) {
				App.logKillSwitch("Unable to read VPN state after service bind: " + e);
				onVpnStateChanged(4081);
			}
		}
		if (name.getClassName().equals(KillSwitchVpnService.class.getName())) {
			IKillSwitchServiceInterface service=null;
			if (binder != null) {
				IInterface local = binder.queryLocalInterface("com.lanvonia.vpn.client.KillSwitchVPNServiceInterface");
				if (local instanceof IKillSwitchServiceInterface) {
					service = (IKillSwitchServiceInterface) local;
				} else {
					KillSwitchServiceProxy proxy = new KillSwitchServiceProxy();
					proxy.remote = binder;
					service = proxy;
				}
			}
			// If reading the kill switch fails, it is reported as not running, unless a connection
			// is in progress.
			if(service!=null)try{syncKillSwitch(service.isRunning());}catch(RemoteException e){App.logKillSwitch("Unable to read kill switch state: "+e);if(!connecting)onKillSwitchChanged(false);}
		}
	}
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		if (className.getClassName().equals(KillSwitchVpnService.class.getName())) {
			// No state is kept for the kill switch binder.
		}
		if (className.getClassName().equals(GeneralVpnService.class.getName())) {
			// After this, handleServiceState shows an error toast until the service binds again.
			vpnService = null;
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled; submit passes the inputter to
	 * RouterSubmitListener, and cancel uses VpnDialogListener mode 0. It goes through
	 * showAlertDialog, so it waits for resume if the activity is paused.
	 */
	public final void showInputDialog() {
		AsnInput inputter=new AsnInput(this);
		AlertDialog d=new AlertDialog.Builder(this)
				.setCancelable(false)
				.setView(inputter.view)
				.setPositiveButton("SUBMIT", new RouterSubmitListener(this, inputter))
				.setNegativeButton("CANCEL", new VpnDialogListener(this, 0))
				.create();
		showAlertDialog(d);
	}


	public final void startVpnConnection() {
		if (connecting) return;
		// A pinned mode is left unchanged.
		if (!connectionMode.pinned) connectionMode.mode = "new_connection";
		connecting = true;
		connectionPrepared = false;
		MultiDispatcher model = App.createSession();
		if (model == null) {
			connecting = false;
			Toast.makeText(this,"An error occurred.\n please try again",Toast.LENGTH_LONG).show();
			return;
		}
		// The residential flag and session generation are recorded now so that onActivityResult
		// can detect a login or mode change.
		requestedResidential = AppHelpers.isResidentialSelected();
		requestedLogin = AppHelpers.sessionGeneration;
		if (requestedResidential) {
			ResidentialManager residential = ResidentialManager.INSTANCE;
			residential.onVpnStateChanged(model);
			requestedCountry = AppUtils.getString3(AppHelpers.loginKey("residential_asn"), "");
			requestedResidentialIdentity = residential.stateKey;
			// Stops if residential access is unavailable or the stored country has no nodes.
			if (!residential.isAvailable() || residential.getNodesFor(requestedCountry).isEmpty()) {
				connecting = false;
				Toast.makeText(this,
						"Please open Residential VPN and select an available location.",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Scanning stops before the tunnel comes up.
			residential.stopScan();
		} else {
			ServerGroup bg = model.selectFastestGroup();
			// pid -1 means no specific server, and the whole fastest group is used later. A stored
			// id, for example 42, with no matching server in the model stops the attempt.
			long pid = bg == null ? -1 : AppHelpers.getGroupLastServerId(bg);
			if (pid != -1 && model.findServerById(pid) == null) {
				connecting = false;
				Toast.makeText(this, "please select a server.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		connectionPrepared = true;
		Intent i;
		try {
			// prepare returns an Intent when the user must still grant consent, or null when
			// consent already exists. In the null case the result handler is called directly with
			// RESULT_OK.
			i = VpnService.prepare(this);
		} catch (RuntimeException e) {
			connecting = false;
			App.logKillSwitch("VPN permission preparation failed: " + e);
			Toast.makeText(this,
					"Unable to prepare VPN permission. Please try again.",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (i != null) {
			startActivityForResult(i, 15);
		} else {
			onActivityResult(15, RESULT_OK,null);
		}
	}

	/**
	 * Acts as a toggle: state 4081 starts a connection and state 4082 sends ACTION_STOP; any other
	 * state is ignored.
	 */
	public final void handleServiceState() {
		try {
			if (vpnService == null) {
				Toast.makeText(this,"An error occurred.\n please try again",Toast.LENGTH_LONG).show();
				return;
			}
			int state=vpnService.getState();
			if (state == 4081) {
				startVpnConnection();
			} else if (state == 4082) {
				// Both flags are cleared before the stop request, so a late consent result cannot
				// restart the connection.
				connectionPrepared = false;
				connecting = false;
				Intent intent = new Intent(this, GeneralVpnService.class);
				intent.setAction("ACTION_STOP");
				startService(intent);
			}
		} catch (RemoteException e) {
			App.logKillSwitch("Unable to read VPN state: " + e);
			Toast.makeText(this,"An error occurred.\n please try again",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the switch from the stored preference. If the activity is the switch's listener, it is
	 * detached during setChecked so that the programmatic change does not run the user toggle
	 * handler.
	 */
	public final void syncKillSwitch(boolean runtimeRunning) {
		CompoundButton swKs = findViewById(R.id.switch_kill_switch);
		if (swKs != null) {
			boolean enabled = AppHelpers.isKillSwitchEnabled();
			if (swKs.isChecked() != enabled) {
				CompoundButton.OnCheckedChangeListener l = (CompoundButton.OnCheckedChangeListener) (this instanceof CompoundButton.OnCheckedChangeListener?this:null);
				if (l != null) swKs.setOnCheckedChangeListener(null);
				swKs.setChecked(enabled);
				if (l != null) swKs.setOnCheckedChangeListener(l);
			}
		}
		// While a connection is in progress, a running kill switch is only logged and not
		// forwarded to onKillSwitchChanged.
		if (runtimeRunning && connecting)App.logKillSwitch("Kill Switch remains active during seamless VPN handover");
		else onKillSwitchChanged(runtimeRunning);
	}public void onKillSwitchChanged(boolean running){}

	/**
	 * Mirrors the stored per-app setting the same way as syncKillSwitch, and disables and dims the
	 * switch to 40% alpha while DNS filtering is on.
	 */
	public final void syncPerAppSwitch() {
		CompoundButton swPerApp = findViewById(R.id.sw_perapp);
		if (swPerApp == null) return;
		boolean enabled = AppHelpers.isPerAppEnabled();
		if (swPerApp.isChecked() != enabled) {
			CompoundButton.OnCheckedChangeListener l = (CompoundButton.OnCheckedChangeListener) (this instanceof CompoundButton.OnCheckedChangeListener?this:null);
			if (l != null) swPerApp.setOnCheckedChangeListener(null);
			swPerApp.setChecked(enabled);
			if (l != null) swPerApp.setOnCheckedChangeListener(l);
		}
		boolean dnsFiltering = AppUtils.getBoolean2(
				AppHelpers.loginKey("dns_filtering_enable"), false);
		swPerApp.setEnabled(!dnsFiltering);
		swPerApp.setAlpha(dnsFiltering ? 0.4f : 1.0f);
	}

	public final void onVpnStateChanged(int state) {
		// States 4083 and 4085 count as an attempt in progress for the connection mode and for the
		// residential refresh below.
		boolean attemptStarted = state == 4085 || state == 4083;
		if (!connectionMode.pinned && (attemptStarted || connecting)) connectionMode.mode = "new_connection";
		vpnState = state;
		ResidentialManager residential = ResidentialManager.INSTANCE;
		ResidentialManager.checkMainThread();
		residential.appContext = getApplicationContext();
		MultiDispatcher liveModel = App.createSession();
		if (liveModel != null) residential.onVpnStateChanged(liveModel);
		ResidentialManager.checkMainThread();
		boolean active = AppHelpers.isResidentialSelected()
				&& (state == 4085 || state == 4083);
		// refresh is requested only on the edge: the first 4083 or 4085 with residential selected
		// triggers it, and later ones see refreshing already true.
		boolean becameActive = active && !residential.refreshing;
		residential.refreshing = active;
		if (becameActive && residential.appContext != null) {
			residential.requestRefresh(residential.appContext, false);
		}
		// Read before resolved is reset. A 4082 sets resolved, so a following 4081 yields true
		// here, starts a forced refresh, and clears resolved again.
		boolean connectedAfterHandshake = state == 4081 && residential.resolved;
		if (state == 4082) residential.resolved = true;
		if (state == 4081) residential.resolved = false;
		boolean previousScanAllowed = residential.scanAllowed;
		boolean scanAllowed = state == 4081 || state == 4084;
		residential.scanAllowed = scanAllowed;
		// When scanning becomes allowed (state 4081 or 4084), lastScanTime is reset to 0;
		// observers are notified only when the allowed flag actually changes.
		if (scanAllowed && !previousScanAllowed) residential.lastScanTime = 0L;
		if (connectedAfterHandshake && residential.appContext != null
				&& AppHelpers.isResidentialSelected()) {
			residential.startRefresh(residential.appContext, true);
		}
		if (!residential.scanAllowed) residential.stopScan();
		else residential.startScan();
		if (previousScanAllowed != residential.scanAllowed) residential.notifyObservers();
		// On state 4082 with the kill switch enabled, it sends the kill switch service the armed
		// flags and the app's service binder token; a start failure is logged and ignored.
		if(state==4082&&AppHelpers.isKillSwitchEnabled()){Intent k=new Intent(this,KillSwitchVpnService.class);k.setAction("ACTION_SET_ARMED");k.putExtra("EXTRA_ARMED",true);k.putExtra("EXTRA_PRIMARY_CONNECTED",true);Bundle b=new Bundle();b.putBinder("EXTRA_PRIMARY_PROCESS_TOKEN",App.serviceToken);k.putExtras(b);try{startService(k);}catch(RuntimeException e){App.logKillSwitch("Unable to sync Kill Switch process token: "+e);}}
		// Cleared before updateVpnState so the subclass sees the final value.
		if(state==4082||state==4081||state==4084)connecting=false;
		updateVpnState(state);
	}

/**
 * Stores the switch value for the current login. Enabling DNS filtering turns off per-app mode and
 * syncs the config; while in state 4082 a toast says the change applies to the next connection.
 */
public void OnDnsFilteringChanged(View view) {
		if (view instanceof CompoundButton) {
		boolean isEnabled = ((CompoundButton) view).isChecked();
		String key = AppHelpers.loginKey("dns_filtering_enable");
		AppUtils.putBoolean(key, isEnabled);
		if (isEnabled && AppHelpers.isPerAppEnabled()) {
			AppUtils.putBoolean(AppHelpers.loginKey("per_app_enable"), false);
			App.logKillSwitch("PER APP turned off because GAME MODE was enabled");
			ConfigStore.sync(this);
		}
		syncPerAppSwitch();
		if (vpnState == 4082) {
			Toast.makeText(this,
					R.string.smart_dns_applies_next_connection,
					Toast.LENGTH_LONG).show();
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		App.logKillSwitch("on activity result vpn activity");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 15 && resultCode == RESULT_OK) {
			// Rejects a result with no prepared request, or one whose session generation changed
			// after startVpnConnection recorded it.
			if (!connectionPrepared || requestedLogin != AppHelpers.sessionGeneration) {
				connecting = false;
				return;
			}
			// Cleared at once so a repeated result for the same request is rejected.
			connectionPrepared = false;
			Intent intent = new Intent(this, GeneralVpnService.class);
			MultiDispatcher model = App.createSession();
			if (model == null) {
				connecting = false;
				Toast.makeText(this,"An error occurred.\n please try again",Toast.LENGTH_LONG).show();
				return;
			}
			ArrayList<ProxyConfig> servers = new ArrayList<>();
			ArrayList<LocationGroup> countries = new ArrayList<>();
			long selectedId;
			if (requestedResidential) {
				ResidentialManager residential = ResidentialManager.INSTANCE;
				residential.onVpnStateChanged(model);
				// The residential identity must still equal the stateKey recorded at request time,
				// otherwise the user must choose again.
				if (!residential.isAvailable()
						|| !residential.stateKey.equals(
						requestedResidentialIdentity)) {
					connecting = false;
					Toast.makeText(this,
							"Residential access changed. Please select a location again.",
							Toast.LENGTH_LONG).show();
					return;
				}
				servers.addAll(residential.getNodesFor(requestedCountry));
				AsnGroup selectedGroup = residential.findAsn(requestedCountry);
				// For residential, the ASN number becomes the selected id, and at most one
				// location group is sent.
				selectedId = selectedGroup == null ? -1 : selectedGroup.asnNumber;
				if (selectedGroup != null) {
					countries.add(new LocationGroup(selectedGroup.countryName,
							selectedGroup.asnNumber));
				}
				residential.stopScan();
			} else {
				ServerGroup bg = model.selectFastestGroup();
				selectedId = bg == null ? -1 : AppHelpers.getGroupLastServerId(bg);
				// With no stored server, every entry of the fastest group is collected and
				// EXTRA_GLOBAL_SCOPE is true; otherwise only the stored server is used.
				if (selectedId == -1) {
					bg = model.selectFastestGroup();
					ArrayList<ServerEntry> all = bg == null ? null : bg.servers;
					if (all == null) all = new ArrayList<>();
					for (ServerEntry src : all) {
						collectServers(src, servers, countries);
					}
				} else {
					ServerEntry su = model.findServerById(selectedId);
					if (su != null) collectServers(su, servers, countries);
				}
			}
			// Empty lists can come from a missing ASN group, an unknown server id or an empty
			// group.
			if (servers.isEmpty()) {
				connecting = false;
				Toast.makeText(this, "There are no servers in this country\nPlease choose another country", Toast.LENGTH_LONG).show();
				return;
			}
			Gson gson = new Gson();
			// Both lists are sent as Gson JSON strings, so the service must parse the same
			// ProxyConfig and LocationGroup shapes.
			intent.putExtra("EXTRA_SERVER_JSON", gson.toJson(servers));
			intent.putExtra("EXTRA_COUNTRIES_JSON", gson.toJson(countries));
			intent.putExtra("EXTRA_BALANCER_MODE", true);
			intent.putExtra("EXTRA_GLOBAL_SCOPE", selectedId == -1);
			intent.putExtra("EXTRA_AUTH_TOKEN", AppHelpers.getOrCreateDeviceToken());
			intent.putExtra("EXTRA_MOCK_LOCATION", AppUtils.getBoolean2(AppHelpers.loginKey("mock_location_enable"), false));
			String testUrl = AppHelpers.getTestUrl();
			if (testUrl != null) intent.putExtra("EXTRA_TEST_URL", testUrl);
			intent.setAction("ACTION_START");
			startService(intent);
		} else if (requestCode == 15) {
			connectionPrepared = false;
			connecting = false;
			AlertDialog ad = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(Html.fromHtml("<font color='#ea515a'>Error</font>"))
					.setMessage("In order to use Harbor Tunnel, make sure VPN permissions are granted and the Always-on VPN setting is disabled for any other VPN applications.")
					.setPositiveButton("try reconnect", new VpnDialogListener(this, 2))
					.setNegativeButton("ok", new VpnDialogListener(this, 1)).create();
			showAlertDialog(ad);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 101 is the code used by the notification request in initSystemUi.
		if (requestCode == 101) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this,"Notification permission grunted.",Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,"Notification permission not grunted.",Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The field is nulled so resumeBase will not show the dialog again.
	 */
	public final void dismissAlertDialog() {
		if (alertDialog!=null && (alertDialog.isShowing())) {
			alertDialog.dismiss();
		}
		alertDialog=null;
	}
	public final void dismissProgressDialog() {
		if (progressDialog!=null && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		progressDialog=null;
	}

	/**
	 * Returns early if already terminated or if the activity is finishing or destroyed; it opens
	 * the splash screen in a cleared task.
	 */
	public void endSession() {
		if (sessionTerminated || isFinishing() || isDestroyed()) return;
		sessionTerminated = true;
		Toast.makeText(this, "session terminated", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public final boolean isVpnArmed() {
		// Returns true only if the cached state and the live state are both 4082 and
		// getRemainingMillis is below -1. A remote failure gives false.
		if (vpnState != 4082 || vpnService == null) return false;
		try {
			return vpnService.getState() == 4082 && vpnService.getRemainingMillis() < -1L;
		} catch (RemoteException e) {
			return false;
		}
	}

    /**
     * Focus is forced only in TV UI mode, so touch devices are unaffected.
     */
    public final void focusForTv(View view) {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
	}

	/**
	 * Replaces any earlier dialog; if paused, the new one is shown by resumeBase.
	 */
	public final void showAlertDialog(AlertDialog alertDialog2) {
		dismissAlertDialog();
		alertDialog=alertDialog2;
		if (resumed) alertDialog.show();
	}
	public final void showProgressDialog(ProgressDialog progressDialog2) {
		dismissProgressDialog();
		progressDialog=progressDialog2;
		if (resumed) progressDialog2.show();
	}
	/**
	 * Returns an indeterminate dialog that cannot be cancelled and is not shown; pass it to
	 * showProgressDialog.
	 */
	public final ProgressDialog createProgressDialog(String msg) {
		ProgressDialog progressDialog=new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	@Override
	public final void setContentView(int layoutResID) {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		mainLayout.setId(View.generateViewId());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(layoutResID, mainLayout, true);
		super.setContentView(mainLayout);
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout, new InsetsListener(3));
		Window window = getWindow();
		getWindow().getDecorView();
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);
		ViewCompat.requestApplyInsets(mainLayout);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Stores the pending request so that a consent result arriving after recreation is still
		// checked against the original selection.
		outState.putBoolean("connection_prepared", connectionPrepared);
		outState.putBoolean("requested_residential", requestedResidential);
		outState.putLong("requested_login", requestedLogin);
		outState.putString("requested_residential_country", requestedCountry);
		outState.putString("requested_residential_identity", requestedResidentialIdentity);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come first because it calls super.onCreate.
		initSystemUi(savedInstanceState);
		sessionLogin = AppHelpers.getUsername();
		if (savedInstanceState != null) {
			connectionPrepared = savedInstanceState.getBoolean("connection_prepared", false);
			requestedResidential = savedInstanceState.getBoolean("requested_residential", false);
			// -1 when nothing was saved.
			requestedLogin = savedInstanceState.getLong("requested_login", -1);
			requestedCountry = savedInstanceState.getString("requested_residential_country");
			requestedResidentialIdentity = savedInstanceState.getString("requested_residential_identity");
		}
		// Modes 0 and 1 are the VPN and kill switch receivers.
		vpnReceiver=new ServiceStateReceiver(this, 0);
		killSwitchReceiver = new ServiceStateReceiver(this, 1);
	}
}
