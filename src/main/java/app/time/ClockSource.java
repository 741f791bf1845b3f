/*
 * Receives the result of a purchase lookup through Retrofit's callback. A usable body is stored
 * and then handed to the main looper for display, while a failure is only logged.
 */
package app.time;

import android.os.Handler;
import android.os.Looper;

import com.lanvonia.vpn.client.App;

import app.billing.PurchaseInfo;
import app.core.AppHelpers;
import app.dispatch2.Dispatcher;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Kind 13: the answer to fetchPurchase for the account sheet. A good answer is cached under the
 * username and shown through the sheet's dispatcher.
 */
public final class ClockSource implements Callback<PurchaseInfo> {
    public final int kind;
    public final String username;
    public final Dispatcher dispatcher;

    public ClockSource(int kind, String username, Dispatcher dispatcher) {
        this.kind = kind;
        this.username = username;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onResponse(Call<PurchaseInfo> call, Response<PurchaseInfo> response) {
        App.logKillSwitch("purchase information response code:" + response.code());
        PurchaseInfo info = response.body();
        // An empty body or any code other than 200 leaves both the stored data and the sheet
        // untouched.
        if (info == null || response.code() != 200) {
            return;
        }
        // The save happens on the thread that delivered the response, before the post.
        AppHelpers.savePurchaseInformation(username, info);
        // The lambda runs bindInfo on the main thread, whichever thread delivered the response.
        new Handler(Looper.getMainLooper()).post(() -> dispatcher.bindInfo(info));
    }

    @Override
    public void onFailure(Call<PurchaseInfo> call, Throwable error) {
        App.logKillSwitch("purchase information failure:" + error.getMessage());
    }
}
