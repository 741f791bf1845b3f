/*
 * Serves as a shared callback and helper object whose behaviour depends on the integer kind chosen
 * at construction, with delegate holding the object it works on. Kind 13 loads a stored
 * ServerCatalog, which the lookup methods and selectFastestGroup then query and reorder. Other
 * kinds wrap a PurchaseSheet, a handler or a result listener. These get the outcome of Retrofit
 * requests or billing purchase queries, or drive product-loading retries. Each method casts
 * delegate to the type it expects, so it must only be called on an instance built with a matching
 * delegate.
 */
package app.callbacks;

import app.api.ResponseBody;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import app.model.AccountInfo;
import app.model.ServerCatalog;
import app.model.ServerEntry;
import app.model.ServerEndpoint;
import app.model.ServerGroup;
import app.storage.AppUtils;
import app.sheets.ProductsLoadCallback;
import app.sheets.PurchaseSheet;
import app.garderio.ErrorFormatter;

import com.android.billingclient.api.BillingResult;
import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.Api.ProviderPatterns;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Residential.SubscriptionConfig;

import okhttp3.Response;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;

import com.android.billingclient.api.PurchasesResponseListener;



import retrofit2.HttpException;




public final class MultiDispatcher
        implements Callback, PurchasesResponseListener {

    /**
     * Selects the branch taken by the constructor and by onResponse and onFailure; kind 16 is the
     * products listener case and any other value takes the default branch.
     */
    public final int kind;
    /**
     * Either the caller-supplied object or, for kind 13, the parsed catalog; it is null when kind
     * 13 finds no stored data or when the one-argument constructor gets any other kind.
     */
    public final Object delegate;

    public MultiDispatcher(int i) {
        kind = i;
        switch (i) {
            case 13: {
                ServerCatalog catalog = null;
                // With no stored string, parsing is skipped and delegate stays null, so the
                // catalog methods must not be called on that instance.
                String raw = AppUtils.getString3(AppHelpers.loginKey("data"), null);
                if (raw != null) {
                    try {
                        String trimmed = raw.trim();
                        catalog = (ServerCatalog) new com.google.gson.Gson()
                                .fromJson(trimmed, com.google.gson.reflect.TypeToken.get(ServerCatalog.class));
                        // A catalog that parses but has no groups or no account counts as a
                        // failure, and is treated the same as malformed JSON.
                        if (catalog == null || catalog.groups.size() <= 0 || catalog.account == null) {
                            throw new RuntimeException("api parse error and can not convert data to json");
                        }
                        App.logKillSwitch("Api parser: account metadata parsed");
                    } catch (Exception e) {
                        App.logKillSwitch("api parse exception: " + e.getMessage());
                        // The exception is logged and rethrown, so construction fails rather than
                        // leaving a partially valid delegate.
                        throw e;
                    }
                }
                delegate = catalog;
                return;
            }
        }
        delegate = null;
    }

    public MultiDispatcher(int i, Object o) {
        kind = i;
        delegate = o;
    }

    // ==================== Pending purchases ====================

    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        // A null purchases list would throw here, before the lock is taken.
        App.logKillSwitch("get pending purchase on query purchases response size:" + purchases.size());
        // The copy is shared by the sheet's cache and the adapter, so both see the same list after
        // this call.
        ArrayList pendingPurchases = new ArrayList(purchases);
        // Updating under the sheet's lock keeps cachedItems and the adapter's list in step with
        // other code that holds the same lock.
        synchronized (((PurchaseSheet) ((app.dispatch2.MultiTypeHandler) delegate).target).lock) {
            PurchaseSheet proForm = (PurchaseSheet) ((app.dispatch2.MultiTypeHandler) delegate).target;
            proForm.cachedItems = pendingPurchases;
            if (proForm.adapter != null) {
                app.adapters.ProductAdapter adapter = proForm.adapter;
                adapter.purchases = pendingPurchases;
                adapter.notifyDataSetChanged();
            }
        }
    }

    // ==================== HTTP callbacks ====================

    @Override
    public void onFailure(Call call, Throwable error) {
        KeyBuilder tag;
        switch (kind) {
            // Any kind except 16 reports the failure to its KeyBuilder delegate; kind 16 only logs
            // it.
            default: {
                App.logKillSwitch("purchase validate new account failure:" + error.getMessage());
                tag = (KeyBuilder) delegate;
                tag.onError(error);
                break;
            }
            case 16: {
                App.logKillSwitch("purchase can show direct failure:" + error.getMessage());
                break;
            }
        }
    }

    @Override
    public void onResponse(Call call, retrofit2.Response response) {
        switch (kind) {
            default: {
                KeyBuilder tag = (KeyBuilder) delegate;
                Response metrics = response.raw();
                App.logKillSwitch("purchase validate new account response code:" + metrics.code());
                ResponseBody returnFd = (ResponseBody) response.body();
                // Only an HTTP 200 with a parsed body counts as success; a 200 with a null body
                // still goes to onError.
                if (returnFd != null && metrics.code() == 200) {
                    tag.onResult(returnFd.data);
                } else {
                    tag.onError(new HttpException(response));
                }
                break;
            }
            case 16: {
                ProductsLoadCallback dest = (ProductsLoadCallback) delegate;
                Response metrics = response.raw();
                App.logKillSwitch("purchase can show direct response code:" + metrics.code());
                ResponseBody shouldGet = (ResponseBody) response.body();
                if (shouldGet != null && metrics.code() == 200) {
                    dest.onResult(shouldGet.data);
                } else {
                    new HttpException(response);
                }
                break;
            }
        }
    }

    // ==================== Product loading retry ====================

    public void advanceStep() {
        PurchaseSheet storesForm = (PurchaseSheet) delegate;
        // requestId counts attempts. From 0, three more loads run (requestId 1, 2, 3), and the
        // next call shows the error view.
        int refProduct = storesForm.requestId;
        if (refProduct < 3) {
            storesForm.requestId = refProduct + 1;
            storesForm.loadProducts();
        } else {
            // These are View.VISIBLE and View.GONE, so only the error layout stays on screen.
            storesForm.errorLayout.setVisibility(0);
            storesForm.loadingLayout.setVisibility(8);
            storesForm.productsList.setVisibility(8);
        }
    }

    public boolean isResidentialAccount() {
        ServerCatalog catalog = (ServerCatalog) delegate;
        SubscriptionConfig coeff = null;
        if (catalog != null) {
            // The catalog-level subscription is preferred; the one on the account is used only
            // when the catalog has none.
            coeff = catalog.subscription;
            if (coeff == null) {
                AccountInfo icon = catalog.account;
                if (icon != null) coeff = icon.subscription;
            }
        }
        // Needs an account, an explicitly TRUE enabled flag (null counts as off) and a
        // subscription URL that passes the HTTPS check.
        boolean showMask = catalog != null && catalog.account != null
                && coeff != null && Boolean.TRUE.equals(coeff.enabled)
                && SubscriptionConfig.isValidHttpsUrl(coeff.subscriptionUrl);
        if (!showMask) {
            return false;
        }
        AccountInfo icon = catalog.account;
        Long targetId = 39L;
        Object userInfo = icon.accountId;
        Object palKey = icon.groupName;
        Pattern pattern = ProviderPatterns.ecoPattern;
        Long uid = null;
        Object rawId = userInfo;
        if (rawId instanceof Number || rawId instanceof String) {
            try {
                // The id may be a number or a string. BigDecimal plus longValueExact accepts "39"
                // or "39.0" as 39, while "39.5" or an out-of-range value throws and leaves uid
                // null. Non-positive ids are also dropped.
                BigDecimal parsedId = new BigDecimal(rawId.toString().trim());
                long identifier = parsedId.longValueExact();
                if (identifier > 0L) {
                    uid = identifier;
                }
            } catch (NumberFormatException | ArithmeticException ignored) {
            }
        }
        // Long.equals is null-safe, so an unparsed id does not match and the check continues to
        // the group name.
        if (targetId.equals(uid)) {
            return false;
        }
        if (palKey instanceof String) {
            // The name is normalised so that Arabic kaf and yeh match their Persian forms and a
            // zero-width non-joiner becomes a space, then it is trimmed and upper-cased. Visually
            // equal spellings then hit the same pattern.
            String key = Normalizer.normalize((String) palKey, Normalizer.Form.NFKC).replace('\u0643', '\u06A9').replace('\u064A', '\u06CC').replace('\u200C', ' ').trim().toUpperCase(Locale.ROOT);
            if (ProviderPatterns.ecoPattern.matcher(key).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan through every group's servers that returns the first entry with the id, or null.
     * It throws if delegate is null.
     */
    public ServerEntry findServerById(long id) {
        ServerCatalog cat = (ServerCatalog) delegate;
        ArrayList groups = cat.groups;

        int groupIndex = 0;
        for (int groupCount = groups.size(); groupIndex < groupCount; ++groupIndex) {
            Object groupObj = groups.get(groupIndex);
            ArrayList servers = ((ServerGroup) groupObj).servers;
            int serverIndex = 0;
            int serverCount = servers.size();
            while (serverIndex < serverCount) {
                Object serverObj = servers.get(serverIndex);
                serverIndex++;
                ServerEntry server = (ServerEntry) serverObj;
                if (server.id == id) {
                    return server;
                }
            }
        }

        return null;
    }

    /**
     * Searches all groups, including empty ones, so the group it returns may have no servers.
     */
    public ServerGroup findGroupById(long id) {
        ServerCatalog cat = (ServerCatalog) delegate;
        ArrayList groups = cat.groups;

        int index = 0;
        for (int count = groups.size(); index < count; ++index) {
            Object groupObj = groups.get(index);
            ServerGroup group = (ServerGroup) groupObj;
            if (group.id == id) return group;
        }
        return null;
    }

    /**
     * Builds a new list on each call; the groups themselves are shared with the catalog.
     */
    public ArrayList getNonEmptyGroups() {
        ArrayList result = new ArrayList();

        ServerCatalog cat = (ServerCatalog) delegate;
        ArrayList groups = cat.groups;

        int index = 0;
        for (int count = groups.size(); index < count; ++index) {
            Object groupObj = groups.get(index);
            ServerGroup group = (ServerGroup) groupObj;
            if (group.servers.size() > 0) {
                result.add(group);
            }
        }
        return result;
    }

    public ServerGroup selectFastestGroup() {
        ArrayList groups = getNonEmptyGroups();
        if (groups.isEmpty()) return null;
        // The remembered group id is looked up among all groups, so a remembered empty group is
        // still returned.
        long lastGroupId = AppHelpers.getLastGroupId();
        ServerGroup group = this.findGroupById(lastGroupId);
        // On a missing or stale remembered id, the first non-empty group is chosen and saved as
        // the new last group id.
        if (lastGroupId == -1L || group == null) {
            long fallbackLastGroup = ((ServerGroup) groups.get(0)).id;
            AppUtils.putLong(AppHelpers.loginKey("last_group_id"), fallbackLastGroup);
            group = this.findGroupById(fallbackLastGroup);
        }
        long sid = AppUtils.getLong2(AppHelpers.loginKey("last_server_id"), -1L);
        // The cached fastest endpoint is only applied when no server has been chosen before,
        // stored as -1.
        if (sid == -1L && group != null && group.servers != null && !group.servers.isEmpty()) {
            long saveTime = AppUtils.getLong2(ErrorFormatter.prefKey("global_time"), 0L);
            String saveKey = ErrorFormatter.normalizeId(AppUtils.getString3(ErrorFormatter.prefKey("global_id"), null));
            long ping = AppUtils.getLong2(ErrorFormatter.prefKey("global_ping"), -1L);
            // The id is normalised twice. A cached value is used only if the save time and ping
            // are both positive and the id is not null.
            String normalizedKey = ErrorFormatter.normalizeId(saveKey);
            MeasuredValue cachedFastest;
            if (saveTime > 0L && normalizedKey != null && ping > 0L) {
                cachedFastest = new MeasuredValue(ping, saveTime, normalizedKey);
            } else {
                cachedFastest = null;
            }

            String server = null;
            if (cachedFastest != null) {
                server = (String) cachedFastest.value;
            }

            if (server != null) {
                // Scans every server's endpoints for one whose id equals the cached id, ignoring
                // case.
                for (int i = 0; i < group.servers.size(); ++i) {
                    ServerEntry srv = (ServerEntry) group.servers.get(i);
                    if (srv != null && srv.servers != null) {
                        for (int j = 0; j < srv.servers.size(); ++j) {
                            ServerEndpoint endpoint = srv.servers.get(j);
                            if (endpoint != null && server.equalsIgnoreCase(endpoint.getId())) {
                                // Example: a match at i=2, j=1 moves that endpoint to index 0 of
                                // the server's list, then moves the server to index 0 of the
                                // group. The catalog is reordered in place, so later reads see the
                                // fastest entry first.
                                if (j > 0) {
                                    srv.servers.remove(j);
                                    srv.servers.add(0, endpoint);
                                }

                                if (i > 0) {
                                    group.servers.remove(i);
                                    group.servers.add(0, srv);
                                }

                                App.logVpnService("Fastest Connection warm fallback prepared: ".concat(server));
                                return group;
                            }
                        }
                    }
                }
            }
        }

        // Reached when no cached id applies or no endpoint matches; the group keeps its order, and
        // it is null if the fallback lookup also failed.
        return group;
    }
}
