/*
 * Receives network results and posts all handling to the main looper, where it updates the owning
 * sheet. Success and failure of a session removal are passed on as ResultRunnable codes 0 and 1.
 * Purchase answers hide the sheet's loading state and then either show a failure message or
 * consume the purchase and show a success message. An extension also writes the returned account
 * into the stored per-login data.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvonia.vpn.client.Api.ApiCallback;

import app.listeners.ResultCallback;
import app.sheets.PurchaseSheet;
import app.sheets.ResultRunnable;
import app.storage.AppUtils;

/**
 * Answer of a call made for a sheet; kind picks the sheet and the call. 17: removing a device
 * session for an AccountSheet (item is the session). 18: validating or renewing a purchase for a
 * PurchaseSheet (item is the Purchase). Results are handled on the main thread.
 */
public final class KeyBuilder implements ApiCallback, ResultCallback {
    public final Object owner;
    public final Object item;
    public final int kind;
    /**
     * Bound to the main looper, so the sheet is touched only on the UI thread, whichever thread
     * delivers the callback.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public KeyBuilder(Object owner, Object item, int kind, boolean unused) {
        this.owner = owner;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onSuccess() {
        // TargetTask is posted before the ResultRunnable, and the handler runs them in posting
        // order.
        mainHandler.post(new app.tasks.TargetTask(11, this, item));
        mainHandler.post(new ResultRunnable(this, 0));
    }

    @Override
    public void onFailure() {
        mainHandler.post(new ResultRunnable(this, 1));
    }

    /** A new account's purchase was checked by the server. */
    @Override
    public void onResult(boolean valid) {
        mainHandler.post(() -> {
            // The purchase callbacks cast owner to PurchaseSheet, so they hold only for kind 18
            // instances.
            PurchaseSheet sheet = (PurchaseSheet) owner;
            // Loading is hidden first, so it ends on both the success and the failure path.
            sheet.hideLoading();
            if (!valid) {
                showFailure(sheet);
                return;
            }
            // Consumption is only requested here, and the success message follows without waiting
            // for its result.
            consume(sheet);
            sheet.showMessage("Successful", "Your purchase was validated. Your account details have been sent to your email.");
        });
    }

    /**
     * An extension was accepted; account is the renewed account the server returns. The stored
     * server data takes it, so the account sheet shows its new expiry.
     */
    public void onValidated(JsonObject account) {
        mainHandler.post(() -> {
            PurchaseSheet sheet = (PurchaseSheet) owner;
            sheet.hideLoading();
            if (account == null) {
                showFailure(sheet);
                return;
            }
            consume(sheet);
            String key = AppHelpers.loginKey("data");
            // Reads the stored JSON, using "{}" when nothing is stored, and replaces only its
            // "account" member. Every other member is written back unchanged.
            JsonObject data = JsonParser.parseString(AppUtils.getString3(key, "{}")).getAsJsonObject();
            data.add("account", account);
            AppUtils.putString(key, data.toString());
            sheet.showMessage("Successful", "Your account has been extended.");
        });
    }

    @Override
    public void onError(Throwable error) {
        mainHandler.post(() -> {
            PurchaseSheet sheet = (PurchaseSheet) owner;
            sheet.hideLoading();
            showFailure(sheet);
        });
    }

    private static void showFailure(PurchaseSheet sheet) {
        sheet.showMessage("Unsuccessful", "An error occurred while validating your purchase. If money is deducted from your account, contact support");
    }

    /** A one-time product is consumed once the server has it, so it can be bought again. */
    private void consume(PurchaseSheet sheet) {
        // When the sheet has no billing client, the purchase is left unconsumed but the success
        // message is still shown.
        if (sheet.billingClient != null) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(((Purchase) item).getPurchaseToken()).build();
            // The consume result is ignored.
            sheet.billingClient.consumeAsync(params, (result, token) -> { });
        }
    }
}
