package com.lanvonia.vpn.client.Residential;

import com.google.gson.Gson;
import app.storage.AppUtils;
import com.google.gson.reflect.TypeToken;

/**
 * Per-account cache of probe state, stored as JSON in AppUtils and bound to one account,
 * subscription URL and test URL.
 */
public final class ResidentialProbe {
    private static final int MAX_CACHE_BYTES = 512 * 1024;

    public final Gson gson = new Gson();
    public String cacheKey;
    public String digest;
    public String lastJson;
    public ProbeState state = new ProbeState(0);

    public final void init(String accountId, String subscriptionUrl, String testUrl) {
        cacheKey = "login_" + accountId + "_residential_probe_v1";
        // The scope digest joins account, subscription URL and trimmed test URL with newlines. Changing any of
        // them drops the old cache on the next init.
        digest = ResidentialSubscription.sha256Hex(accountId + "\n" + subscriptionUrl + "\n" + (testUrl == null ? "" : testUrl.trim()));
        state = new ProbeState(0);
        lastJson = null;
        try {
            String raw = AppUtils.getString3(cacheKey, "");
            // The limit is compared against string length in chars, not bytes.
            if (raw != null && raw.length() <= MAX_CACHE_BYTES) {
                ProbeState saved = (ProbeState) gson.fromJson(raw, TypeToken.get(ProbeState.class));
                // Saved state is used only if it parses, is version 1, has this exact scope and
                // has a countries map. Otherwise the empty state stays.
                if (saved != null && saved.version == 1 && digest.equals(saved.scope) && saved.countries != null) {
                    state = saved;
                    lastJson = raw;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Set after loading so a fresh state also carries the current scope when saved.
        state.scope = digest;
    }

    /**
     * Does nothing before init. Writes are skipped when the JSON matches what was last loaded or
     * saved, or when it is over the size limit.
     */
    public final void save() {
        if (cacheKey == null || digest == null) return;
        state.scope = digest;
        try {
            String json = gson.toJson(state);
            if (json.length() <= MAX_CACHE_BYTES && !json.equals(lastJson)) {
                AppUtils.putString(cacheKey, json);
                lastJson = json;
            }
        } catch (RuntimeException ignored) {
        }
    }
}
