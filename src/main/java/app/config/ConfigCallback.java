/*
 * Handles the answer to a purchase-details request for one username. A 200 answer with a body is
 * saved through AppHelpers.savePurchaseInformation under that username; any other answer, or a
 * network failure, leaves the saved data as it was, and only failures are logged.
 */
package app.config;

import com.lanvonia.vpn.client.App;

import app.billing.PurchaseInfo;
import app.core.AppHelpers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Kind 0: the home screen's fetchPurchase for username. A good answer is cached under the username,
 * where the account sheet reads it.
 */
public final class ConfigCallback implements Callback<PurchaseInfo> {
    public final String username;
    public final int kind;

    public ConfigCallback(String username, int kind) {
        this.username = username;
        this.kind = kind;
    }

    @Override
    public void onResponse(Call<PurchaseInfo> call, Response<PurchaseInfo> response) {
        PurchaseInfo info = response.body();
        // Retrofit gives a null body for non-2xx answers, and other 2xx codes such as 204 are
        // skipped here too, so only a full 200 answer replaces the cache.
        if (info == null || response.code() != 200) return;
        AppHelpers.savePurchaseInformation(username, info);
    }

    @Override
    public void onFailure(Call<PurchaseInfo> call, Throwable error) {
        // getMessage can return null, which prints as "null".
        App.logKillSwitch("purchase information failure:" + error.getMessage());
    }
}
