package com.lanvonia.vpn.client.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ShareUtils;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Service.ProxyService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.core.CredentialStore;
import app.core.ProxyShareReceiver;

import org.json.JSONObject;

import app.analytics.EventReporter;

import app.activity.BaseVpnActivity;

public class ProxyShareActivity extends BaseVpnActivity implements View.OnClickListener {

    /**
     * noIpLayout is made visible only when no address is found, and proxyInfoLayout only when one
     * is.
     */
    public LinearLayout noIpLayout, proxyInfoLayout;
    public Button switchButton, hotspotButton;
    public ImageView backImage;
    /**
     * refreshShareState fills these, and onClick reads them back, so a copied or QR link always
     * carries whatever was last displayed.
     */
    public TextView httpIpText, httpPortText, socksIpText, socksPortText;
    public ImageButton copyHttpButton, qrHttpButton, copySocksButton, qrSocksButton;

    /**
     * Never assigned in this class, yet refreshShareState and onClick read its running flag and
     * call its share methods, so it must be set before either of them runs.
     */
    public ProxyService proxyService;
    /**
     * Gates refreshShareState. onPause resets it after unbinding so the connection is not unbound
     * a second time.
     */
    public boolean isBound = false;

    /**
     * The same instance must reach both bindService and unbindService, because Android matches the
     * unbind to the binding by connection object.
     */
    public final ProxyShareReceiver serviceConnection = new ProxyShareReceiver(this, 2);

    /**
     * Looks up every view and sends clicks from all seven interactive views to onClick, which
     * tells them apart by identity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_share);

        backImage = findViewById(R.id.image_view_back);
        noIpLayout = findViewById(R.id.linear_no_ip);
        proxyInfoLayout = findViewById(R.id.linear_proxy_information);

        httpIpText = findViewById(R.id.txt_http_ip);
        httpPortText = findViewById(R.id.txt_http_port);

        socksIpText = findViewById(R.id.txt_socks_ip);
        socksPortText = findViewById(R.id.txt_socks_port);

        switchButton = findViewById(R.id.btn_switch);
        hotspotButton = findViewById(R.id.btn_hotspot);

        copyHttpButton = findViewById(R.id.btn_copy_http_link);
        qrHttpButton = findViewById(R.id.btn_qr_http_link);
        copySocksButton = findViewById(R.id.btn_copy_socks_link);
        qrSocksButton = findViewById(R.id.btn_qr_socks_link);

        backImage.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        hotspotButton.setOnClickListener(this);
        copyHttpButton.setOnClickListener(this);
        qrHttpButton.setOnClickListener(this);
        copySocksButton.setOnClickListener(this);
        qrSocksButton.setOnClickListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Intent intent = new Intent(this, ProxyService.class);
        // Binding is redone on every resume and undone in onPause, so the service connection
        // exists only while the screen is in the foreground.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // A new receiver is created on each resume and stored statically so onPause can unregister
        // exactly this instance.
        ProxyShareReceiver.apStateReceiver = new ProxyShareReceiver(this, 0);
        registerReceiver(ProxyShareReceiver.apStateReceiver, filter);

        // The second receiver watches Wi-Fi connection and supplicant changes. It is stored in
        // CredentialStore's static field for the same reason.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.net.wifi.STATE_CHANGE");
        filter2.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        CredentialStore.wifiStateReceiver = new ProxyShareReceiver(this, 1);
        registerReceiver(CredentialStore.wifiStateReceiver, filter2);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the check.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        // Checking for null and then clearing the field stops a later onPause from unregistering a
        // receiver that was already removed, which would throw.
        if (ProxyShareReceiver.apStateReceiver != null) {
            unregisterReceiver(ProxyShareReceiver.apStateReceiver);
            ProxyShareReceiver.apStateReceiver = null;
        }
        if (CredentialStore.wifiStateReceiver != null) {
            unregisterReceiver(CredentialStore.wifiStateReceiver);
            CredentialStore.wifiStateReceiver = null;
        }
    }

    /**
     * Rebuilds the whole screen from the service state and returns without change until isBound is
     * true. The three address sources are tried in order, and each later one runs only if the
     * earlier ones produced no IPv4 address.
     */
    public final void refreshShareState() {
        if (!isBound) return;

        // Hidden first; only the no-address branch at the end shows it again.
        noIpLayout.setVisibility(View.INVISIBLE);

        if (ShareUtils.isHotspotActive(this)) {
            hotspotButton.setText("HOTSPOT IS ACTIVE");
        } else {
            hotspotButton.setText("ENABLE HOTSPOT");
        }

        // With the proxy stopped no address lookup happens, and only the labels and the hidden
        // info panel are updated.
        if (!proxyService.running) {
            proxyInfoLayout.setVisibility(View.INVISIBLE);
            switchButton.setText("Start Share Connection");
            return;
        }

        switchButton.setText("Stop Share Connection");

        List<String> ips = new ArrayList<>();
        List<LinkProperties> candidateLinks = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // First pass keeps networks whose capabilities report Wi-Fi or Ethernet transport.
        // Networks without capabilities or link properties are skipped.
        for (Network net : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) continue;
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                candidateLinks.add(lp);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                candidateLinks.add(lp);
            }
        }

        // Fall back to the legacy network type when no capabilities matched
        if (candidateLinks.isEmpty()) {
            for (Network net : cm.getAllNetworks()) {
                LinkProperties lp = cm.getLinkProperties(net);
                NetworkInfo info = cm.getNetworkInfo(net);
                if (lp == null || info == null) continue;
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI) candidateLinks.add(lp);
                if (type == ConnectivityManager.TYPE_ETHERNET) candidateLinks.add(lp);
            }
        }

        // Only IPv4 link addresses are collected and IPv6 ones are dropped. The order follows
        // getAllNetworks, and only the first entry is ever displayed.
        for (LinkProperties lp : candidateLinks) {
            for (LinkAddress addr : lp.getLinkAddresses()) {
                InetAddress inetAddr = addr.getAddress();
                if (inetAddr instanceof Inet4Address) ips.add(inetAddr.getHostAddress());
            }
        }

        // Last resort: take the non-loopback IPv4 addresses of OS interfaces that
        // classifyInterface rates 2. For example, wlan0 passes and rmnet0 is ignored.
        if (ips.isEmpty()) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface iface = interfaces.nextElement();
                    if (classifyInterface(iface.getName()) == 2) {
                        Enumeration<InetAddress> addresses = iface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress inetAddr = addresses.nextElement();
                            if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address)
                                ips.add(inetAddr.getHostAddress());
                        }
                    }
                }
            } catch (SocketException e) {
                // A SocketException is swallowed, which leaves ips empty so the diagnostic branch
                // below runs.
                e.fillInStackTrace();
            }
        }

        // Both the HTTP and SOCKS rows get the first address found and port 8080.
        if (!ips.isEmpty()) {
            httpIpText.setText(ips.get(0));
            httpPortText.setText("8080");
            socksIpText.setText(ips.get(0));
            socksPortText.setText("8080");
            proxyInfoLayout.setVisibility(View.VISIBLE);
        } else {
            // No usable address: report the device's interfaces
            EventReporter reporter = EventReporter.instance;
            // Creates the shared EventReporter lazily if none exists yet.
            if (reporter == null) {
                reporter = new EventReporter(this);
                EventReporter.instance = reporter;
            }
            // The diagnostic JSON records the hotspot flag and then one entry per item found.
            boolean hotspotActive = ShareUtils.isHotspotActive(this);
            JSONObject json = new JSONObject();
            try {
                json.put("hotspot_is_active", hotspotActive);
            } catch (Exception ignored) {}

            ConnectivityManager debugCm = (ConnectivityManager) reporter.context
                    .getSystemService(CONNECTIVITY_SERVICE);
            // One counter spans all three loops, so the keys never collide. For example, two
            // networks and three interfaces give ITEMS_1 and ITEMS_2 for link names, ITEMS_3 and
            // ITEMS_4 for legacy types, and ITEMS_5 to ITEMS_7 for interface names.
            int counter = 0;
            for (Network net : debugCm.getAllNetworks()) {
                NetworkCapabilities caps = debugCm.getNetworkCapabilities(net);
                if (caps == null) continue;
                LinkProperties lp = debugCm.getLinkProperties(net);
                if (lp == null) continue;
                try {
                    // The counter is incremented before put, so numbering starts at ITEMS_1.
                    counter++;
                    json.put("ITEMS_" + counter, "network info interface name => " + lp.getInterfaceName());
                } catch (Exception ignored) {}
            }

            for (Network net : debugCm.getAllNetworks()) {
                LinkProperties lp = debugCm.getLinkProperties(net);
                NetworkInfo info = debugCm.getNetworkInfo(net);
                if (lp == null || info == null) continue;
                int type = info.getType();
                try {
                    counter++;
                    json.put("ITEMS_" + counter, "network info type => " + type);
                } catch (Exception ignored) {}
            }

            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    try {
                        String name = iface.getName();
                        counter++;
                        json.put("ITEMS_" + counter, "interface name => " + name);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}

            // Sent on every refresh that finds no address while the proxy is running; then the
            // no-address panel replaces the proxy info.
            reporter.reportEvent("Device Interfaces", json);
            noIpLayout.setVisibility(View.VISIBLE);
            proxyInfoLayout.setVisibility(View.GONE);
        }
    }

    // Returns 2 for Wi-Fi, hotspot and Ethernet interface names, 1 otherwise
    public static int classifyInterface(String name) {
        // Lowercasing makes the prefix test case-insensitive. For example, "WLAN0" becomes "wlan0"
        // and returns 2, "rmnet0" returns 1, and null skips the test and returns 1.
        if (name != null) {
            String ifaceName = name.toLowerCase();
            if (ifaceName.startsWith("wlan") ||
                    ifaceName.startsWith("swlan") ||
                    ifaceName.startsWith("wifi") ||
                    ifaceName.startsWith("ap") ||
                    ifaceName.startsWith("softap") ||
                    ifaceName.startsWith("eth") ||
                    ifaceName.startsWith("en")) return 2;
        }
        return 1;
    }

    @Override
    public final void updateVpnState(int state) {
        // Any VPN state other than 4082 sends the user to MainActivity and closes this screen.
        if (state != 4082) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // Back always goes on to ConnectedActivity and finishes this activity, rather than only
        // popping the stack.
        super.onBackPressed();
        startActivity(new Intent(this, ConnectedActivity.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        // Each handler is a separate identity test against the stored views, so exactly the branch
        // for the clicked view runs.
        if (view.equals(switchButton)) {
            // Stopping tells the service to stop sharing and then stops the service. Starting
            // first starts the service with ACTION_START and then calls startShareProxy on the
            // bound instance.
            if (proxyService.running) {
                proxyService.stopShareProxy();
                stopService(new Intent(this, ProxyService.class));
            } else {
                Intent i = new Intent(this, ProxyService.class);
                i.setAction("ACTION_START");
                startService(i);
                proxyService.startShareProxy();
            }
            // Refreshes at once so the button label and the address reflect the new running flag.
            refreshShareState();
        }
        if (view.equals(hotspotButton)) {
            Intent intent = new Intent();
            // Opens the system tethering settings by explicit component name. startActivity throws
            // ActivityNotFoundException if the device has no such activity.
            intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            startActivity(intent);
        }
        if (view.equals(backImage)) {
            onBackPressed();
        }
        if (view.equals(copyHttpButton)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", "http://" + httpIpText.getText().toString() + ":" + httpPortText.getText().toString() + "#LANVONIA HOTSPOT");
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Link copied to clipboard.", Toast.LENGTH_LONG).show();
        }
        if (view.equals(qrHttpButton)) {
            // The QR code encodes the same string that the copy button puts on the clipboard.
            ShareUtils.showQrCode(this, "http://" + httpIpText.getText().toString() + ":" + httpPortText.getText().toString() + "#LANVONIA HOTSPOT");
        }
        if (view.equals(copySocksButton)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Same format as the HTTP link, with the socks scheme and the SOCKS row's text.
            ClipData clip = ClipData.newPlainText("label", "socks://" + socksIpText.getText().toString() + ":" + socksPortText.getText().toString() + "#LANVONIA HOTSPOT");
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Link copied to clipboard.", Toast.LENGTH_LONG).show();
        }
        if (view.equals(qrSocksButton)) {
            ShareUtils.showQrCode(this, "socks://" + socksIpText.getText().toString() + ":" + socksPortText.getText().toString() + "#LANVONIA HOTSPOT");
        }
    }
}
