/*
 * Each instance plays one of two roles, fixed by the constructor that built it, and the four
 * Object fields are cast to match that role. As an OkHttp Dns it holds a concurrent host set, the
 * classic resolver, the system resolver and a check that login lookups are still allowed. lookup,
 * tryLoginHost, containsHost and addHost use that role. As a Retrofit callback it holds the
 * session manager, the UI handler, the username and the password; onResponse and onFailure cast to
 * those types, so they work only on such an instance.
 */
package com.lanvonia.vpn.client.Api;

import android.os.SystemClock;
import android.widget.Toast;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.activity.BaseVpnActivity;
import app.core.AppHelpers;
import app.dispatch2.MultiTypeHandler;
import okhttp3.Dns;
import okhttp3.ResponseBody;
import model.ApiResult;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import app.sheets.LoginSheet;
import app.storage.AppUtils;
import com.google.gson.reflect.TypeToken;

import retrofit2.HttpException;

/**
 * Resolves hosts with the classic resolver first and keeps only public addresses. Once a
 * host fails there, it is remembered and resolved by the system resolver from then on.
 * The same class also serves as the login request callback.
 */
public final class FallbackDnsResolver implements Dns, Callback {
    /**
     * In the Dns role, the set of hosts sent to the system resolver; in the callback role, the
     * VpnSessionManager.
     */
    public final Object knownHosts;
    /**
     * In the Dns role, the classic resolver; in the callback role, the MultiTypeHandler that shows
     * login results.
     */
    public final Object classicDns;
    /**
     * In the Dns role, the system resolver; in the callback role, the username saved on success.
     */
    public final Object systemDns;
    /**
     * In the Dns role, the check that login lookups may still run; in the callback role, the
     * password saved on success.
     */
    public final Object loginDnsAllowed;

    /**
     * Builds the Dns role with an empty host set backed by a ConcurrentHashMap.
     */
    public FallbackDnsResolver(LoginResolver classicDns, LoginDns systemDns, LoginQueueActive loginDnsAllowed) {
        this.knownHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        this.classicDns = classicDns;
        this.systemDns = systemDns;
        this.loginDnsAllowed = loginDnsAllowed;
    }

    /**
     * Builds the callback role; knownHosts is not a set here, so the Dns methods do not work on
     * this instance.
     */
    public FallbackDnsResolver(VpnSessionManager manager, MultiTypeHandler handler, String username, String password) {
        this.knownHosts = manager;
        this.classicDns = handler;
        this.systemDns = username;
        this.loginDnsAllowed = password;
    }

    /**
     * Hosts are compared in the lowercase ASCII form from toAsciiHostname, so A.COM. and a.com are
     * the same entry.
     */
    public synchronized boolean containsHost(String host) {
        return ((Set) this.knownHosts).contains(DnsPacket.toAsciiHostname(host));
    }

    /**
     * Returns true only when the host was not already in the set.
     */
    public synchronized boolean addHost(String host) {
        return ((Set) this.knownHosts).add(DnsPacket.toAsciiHostname(host));
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        LoginDns login = (LoginDns) this.systemDns;
        LoginQueueActive active = (LoginQueueActive) this.loginDnsAllowed;
        // Checked first, so no lookup starts once login DNS is disallowed.
        if (!active.getAsBoolean()) {
            throw new UnknownHostException("Login DNS canceled or already sent");
        }
        // Hosts that failed earlier skip the classic resolver entirely.
        if (containsHost(host)) {
            List<InetAddress> addresses = login.lookup(host);
            if (addresses.isEmpty()) {
                throw new UnknownHostException("System DNS returned no addresses");
            }
            return addresses;
        }
        try {
            List<InetAddress> addresses = ((Dns) this.classicDns).lookup(host);
            Set<InetAddress> publicAddresses = new LinkedHashSet<>();
            for (InetAddress address : addresses) {
                if (isPublicAddress(address)) {
                    publicAddresses.add(address);
                }
            }
            // Thrown inside the try, so an answer with only non-public addresses falls back to the
            // system resolver just like a failed lookup.
            if (publicAddresses.isEmpty()) {
                throw new UnknownHostException("Classic DNS returned no usable public addresses");
            }
            return new ArrayList<>(publicAddresses);
        } catch (UnknownHostException classicFailure) {
            // Checked again because the classic lookup may have run long enough for login to end;
            // the classic error then propagates and the host is not recorded.
            if (!active.getAsBoolean()) {
                throw classicFailure;
            }
            // Later lookups of this host go straight to the system resolver.
            addHost(host);
            try {
                List<InetAddress> addresses = login.lookup(host);
                // Thrown inside the inner try, so this exception also gets the classic failure
                // attached.
                if (addresses.isEmpty()) {
                    throw new UnknownHostException("System DNS returned no addresses");
                }
                return addresses;
            } catch (UnknownHostException systemFailure) {
                // addSuppressed rejects a throwable suppressing itself, so the identity check is
                // needed.
                if (systemFailure != classicFailure) {
                    systemFailure.addSuppressed(classicFailure);
                }
                throw systemFailure;
            }
        }
    }

    // Rejects local, private, shared, benchmark, multicast and documentation ranges.
    public static boolean isPublicAddress(InetAddress address) {
        // The InetAddress tests cover wildcard, loopback, link-local, site-local and multicast
        // addresses; the byte checks below cover the remaining ranges.
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int b0 = bytes[0] & 0xff;
        int b1 = bytes[1] & 0xff;
        if (bytes.length == 4) {
            int b2 = bytes[2] & 0xff;
            return !(b0 == 0 || b0 == 10 || b0 == 127 || b0 >= 224
                    || (b0 == 100 && b1 >= 64 && b1 <= 127)
                    || (b0 == 169 && b1 == 254)
                    || (b0 == 172 && b1 >= 16 && b1 <= 31)
                    || (b0 == 192 && b1 == 168)
                    || (b0 == 192 && b1 == 0 && (b2 == 0 || b2 == 2))
                    || (b0 == 198 && (b1 == 18 || b1 == 19))
                    || (b0 == 198 && b1 == 51 && b2 == 100)
                    || (b0 == 203 && b1 == 0 && b2 == 113));
        }
        // IPv6 must lie in 2000::/3, whose first byte has the top bits 001; within it,
        // 2001:db8::/32, 3fff::/20 and 2001:2::/48 are rejected. Any other length or prefix, such
        // as fc00::/7, gives false.
        if (bytes.length == 16 && (bytes[0] & 0xe0) == 0x20) {
            return (b0 != 0x20 || b1 != 0x01 || (bytes[2] & 0xff) != 0x0d || (bytes[3] & 0xff) != 0xb8)
                    && (b0 != 0x3f || b1 != 0xff || (bytes[2] & 0xf0) != 0)
                    && !(b0 == 0x20 && b1 == 0x01 && bytes[2] == 0 && bytes[3] == 0x02 && bytes[4] == 0 && bytes[5] == 0);
        }
        return false;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls show nothing; any other failure is logged and reported as a generic
        // error.
        if (call.isCanceled()) {
            return;
        }
        App.logKillSwitch("login failure:" + t.getMessage());
        ((MultiTypeHandler) this.classicDns).showGenericError();
    }

    /**
     * Returns false when the host already goes to the system resolver. With a LoginResolver and a
     * cached answer for the host, the answer is dropped, and unless the host is in recoveryUsed it
     * goes into skipCache and true is returned. Every other case adds the host to the system set
     * and reports whether it was new.
     */
    public boolean tryLoginHost(String host) {
        if (containsHost(host)) {
            return false;
        }
        Dns provider = (Dns) this.classicDns;
        if (provider instanceof LoginResolver) {
            LoginResolver resolver = (LoginResolver) provider;
            // The resolver's lock covers the removal from cacheHits, the cache eviction and the
            // skipCache update as one step.
            synchronized (resolver) {
                String ascii = DnsPacket.toAsciiHostname(host);
                CacheEntry entry = (CacheEntry) resolver.cacheHits.remove(ascii);
                if (entry != null) {
                    // Evict the cached answer for this host.
                    synchronized (resolver.resolver.cache) {
                        // Evicts only when the cache still holds this same entry, so an answer
                        // stored since then survives.
                        if (resolver.resolver.cache.get(ascii) == entry) {
                            resolver.resolver.cache.remove(ascii);
                        }
                    }
                    if (!resolver.recoveryUsed.contains(ascii)) {
                        resolver.skipCache.add(ascii);
                        return true;
                    }
                }
            }
        }
        // Reached when there is no LoginResolver, no cached entry, or the host is already in
        // recoveryUsed.
        return addHost(host);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Cancelled calls are ignored entirely.
        if (!call.isCanceled()) {
            App.logKillSwitch("login response code:" + response.raw().code());
            Object payload = response.body();
            // Any status other than 200, or a missing body, is an error; for 401 and 406 the error
            // body is read as a JSON ApiResult.
            if (payload == null || response.raw().code() != 200) {
                int code = response.raw().code();
                if (code == 401) {
                    try {
                        ResponseBody errorBody = response.errorBody();
                        if (errorBody != null) {
                            String json = errorBody.string();
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            ApiResult errResponse = (ApiResult) gson.fromJson(json, TypeToken.get(ApiResult.class));

                            // A message that contains the fixed non-ASCII text is shown as an
                            // expired account. Any other message, a missing body or a parse
                            // failure is shown as wrong credentials.
                            if (errResponse != null && errResponse.message != null && errResponse.message.contains("\u062a\u0627\u0631\u06cc\u062e")) {
                                ((MultiTypeHandler) this.classicDns).showErrorMessage("Your account has expired");
                            } else {
                                ((MultiTypeHandler) this.classicDns).showErrorMessage("Username or password is incorrect");
                            }
                        } else {
                            ((MultiTypeHandler) this.classicDns).showErrorMessage("Username or password is incorrect");
                        }
                    } catch (Exception e) {
                        ((MultiTypeHandler) this.classicDns).showErrorMessage("Username or password is incorrect");
                    }
                } else if (code == 406) {
                    // The data field holds JSON for the session list; a missing body, missing
                    // data, a null list, or any IO or runtime failure still opens the dialog with
                    // an empty list.
                    try {
                        ResponseBody errorBody = response.errorBody();
                        if (errorBody != null) {
                            String json = errorBody.string();
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            ApiResult errResponse = (ApiResult) gson.fromJson(json, TypeToken.get(ApiResult.class));

                            if (errResponse != null && errResponse.data != null) {
                                Type type = new ServerListTypeToken().getType();
                                ArrayList list = (ArrayList) gson.fromJson(errResponse.data, TypeToken.get(type));
                                ((MultiTypeHandler) this.classicDns).showSessionsDialog(list != null ? list : new ArrayList<>());
                            } else {
                                ((MultiTypeHandler) this.classicDns).showSessionsDialog(new ArrayList<>());
                            }
                        } else {
                            ((MultiTypeHandler) this.classicDns).showSessionsDialog(new ArrayList<>());
                        }
                    } catch (IOException | RuntimeException e) {
                        ((MultiTypeHandler) this.classicDns).showSessionsDialog(new ArrayList<>());
                    }
                } else {
                    MultiTypeHandler handler = (MultiTypeHandler) this.classicDns;
                    new HttpException(response);
                    handler.showGenericError();
                }
            } else if (((ApiResult) payload).data == null) {
                // A 200 reply whose ApiResult has no data also counts as a generic error.
                MultiTypeHandler handler = (MultiTypeHandler) this.classicDns;
                new HttpException(response);
                handler.showGenericError();
            } else {
                String username = (String) this.systemDns;
                // The generation increment and the username store happen under the AppHelpers
                // class lock, so code holding the same lock sees both changes or neither.
                synchronized (AppHelpers.class) {
                    AppHelpers.sessionGeneration += 1L;
                    AppUtils.putString("username", username);
                }
                AppHelpers.savePassword((String) this.loginDnsAllowed);
                String loginData = ((ApiResult) response.body()).data;
                AppUtils.putString(AppHelpers.loginKey("data"), loginData);
                AppUtils.putLong(AppHelpers.loginKey("data_time"), new Date().getTime());
                DelayedRefresh refresh = ((VpnSessionManager) this.knownHosts).loginBackoff;
                long generation = AppHelpers.sessionGeneration;
                // Brings lastCounter up to the new generation so scheduleRefresh does not reset
                // the deadline to now; the next line then sets the real deadline.
                if (generation != refresh.lastCounter) {
                    refresh.lastCounter = generation;
                    refresh.deadline = SystemClock.elapsedRealtime();
                }
                // With delayMillis of 30000, scheduleRefresh posts refreshTask about 30 s later,
                // provided its pending set is not empty.
                refresh.deadline = SystemClock.elapsedRealtime() + refresh.delayMillis;
                refresh.scheduleRefresh();
                LoginSheet loginSheet = (LoginSheet) ((MultiTypeHandler) this.classicDns).target;
                loginSheet.pendingCall = null;
                BaseVpnActivity activity = LoginSheet.hideProgressAndEnableLogin(loginSheet);
                if (activity != null) {
                    // Without a session, the user sees a toast and stays on the current screen.
                    if (App.createSession() == null) {
                        Toast.makeText(activity, "An error occurred.\n please try again", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Prefers the SplashActivity held in activityRef and falls back to the sheet's
                    // host activity when that is a SplashActivity; with neither, no navigation
                    // happens.
                    SplashActivity splash = (SplashActivity) loginSheet.activityRef.get();
                    if (splash == null) {
                        BaseVpnActivity owner = loginSheet.getHostActivity();
                        if (owner instanceof SplashActivity) {
                            splash = (SplashActivity) owner;
                        }
                    }
                    if (splash != null) {
                        splash.navigateToNext();
                    }
                }
            }
        }
    }
}
