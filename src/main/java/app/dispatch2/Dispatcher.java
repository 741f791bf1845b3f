/*
 * Routes Retrofit callbacks for several requests through one class, picking the handling by the
 * type code given at construction: 10 handles a version check on a splash screen, 11 a token
 * removal, 14 a purchase-ready query, and any other code a product list load. Each branch casts
 * target to its own expected type, so the type code and the object passed in must match or the
 * cast fails when the callback arrives. The one-argument constructor instead makes target a
 * scheduled executor used by executeSessionsRequest, and bindInfo treats target as an account
 * sheet to fill in.
 */
package app.dispatch2;

import model.VersionInfo;
import update.UpdateInfo;
import update.UpdatePayload;


import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.storage.AppUtils;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.ApiCallback;
import com.lanvonia.vpn.client.Api.NamedThreadFactory;
import com.lanvonia.vpn.client.App;



import app.version.VersionCheckCallback;




import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;


import app.billing.PurchaseInfo;
import app.models.ProductList;
import models.ReadyResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;


import purchase.PurchaseReadyListener;




import retrofit2.HttpException;

import app.sheets.AccountSheet;
import app.sheets.ProductsLoadCallback;
import app.sheets.PurchaseSheet;

public final class Dispatcher implements Callback {
    /**
     * Selects the branch in onResponse and onFailure and cannot change after construction.
     */
    public final int type;
    public Object target;

    public Dispatcher(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    /**
     * Leaves target null and does not store the flag, so target must be assigned before any
     * callback or method here uses it.
     */
    public Dispatcher(int i, boolean z) {
        this.type = i;
    }

    public Dispatcher(int i) {
        this.type = i;
        // The switch has only a default branch, so every type code gets a new single-thread
        // scheduled executor built with a NamedThreadFactory.
        switch (i) {
            default:
                this.target = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));
                return;
        }
    }

    /**
     * Fills the sheet only when the info reports success and leaves it unchanged otherwise; the
     * email is lowercased once and used both as selectedProduct and as the shown text.
     */
    public void bindInfo(PurchaseInfo accountInfo) {
        AccountSheet accountSheet = (AccountSheet) this.target;
        if (accountInfo.success) {
            String lowerCase = accountInfo.email.toLowerCase();
            accountSheet.selectedProduct = lowerCase;
            accountSheet.emailView.setText(lowerCase);
            accountSheet.emailLayout.setVisibility(0);
            // 0 and 8 are Android's View.VISIBLE and View.GONE, so the showExtend flag shows the
            // extend card or removes it from the layout.
            if (accountInfo.showExtend) {
                accountSheet.extendCard.setVisibility(0);
            } else {
                accountSheet.extendCard.setVisibility(8);
            }
        }
    }

    /**
     * Runs the runnable once after delayMillis on the executor made by the one-argument
     * constructor.
     */
    public final void executeSessionsRequest(Runnable runnable, long delayMillis) {
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.target;
        try {
            scheduledExecutorService.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            if (!scheduledExecutorService.isShutdown()) {
                throw e;
            }
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        switch (this.type) {
            case 10:
                SplashActivity splashActivity = (SplashActivity) ((VersionCheckCallback) this.target).activity;
                okhttp3.Response httpRequest = response.raw();
                App.logKillSwitch("version response code:" + httpRequest.code());
                Object obj = response.body();
                if (obj != null && httpRequest.code() == 200) {
                    UpdatePayload payload = ((VersionInfo) obj).data;
                    // The test URL is saved before the update check, so it is stored even when no
                    // update is offered.
                    AppUtils.putString("test_url", payload.config.testUrl);
                    UpdateInfo updateInfo = payload.update;
                    splashActivity.updateInfo = updateInfo;
                    if (updateInfo != null) {
                        String[] split = updateInfo.version.split("\\.");
                        String[] split2 = "3.3.36".split("\\.");
                        int min = Math.min(split.length, split2.length);
                        int i2 = 0;
                        // Falls through to the update handling only when the server version is newer.
                        while (true) {
                            if (i2 < min) {
                                String str = split[i2];
                                String str2 = split2[i2];
                                try {
                                    // A lower part means an older version.
                                    if (Integer.parseInt(str) < Integer.parseInt(str2)) break;
                                    if (Integer.parseInt(str) == Integer.parseInt(str2)) {
                                        i2++;
                                        continue;
                                    }
                                } catch (Exception unused) {
                                    i2++;
                                    continue;
                                }
                            } else if (split.length <= split2.length) {
                                break;
                            }
                            UpdateInfo info = splashActivity.updateInfo;
                            splashActivity.isForcedUpdate = info.force == 1;
                            int skipUpdateCount = AppHelpers.getSkipUpdateCount(info.version);
                            // Once a version has been skipped more than twice, the dialog shows
                            // only when the count is a multiple of 5. Counts 0 to 2 show it, 3 and
                            // 4 are skipped and incremented, 5 shows, 6 to 9 are skipped, and 10
                            // shows. A forced update always shows.
                            if (!splashActivity.isForcedUpdate && skipUpdateCount > 2 && skipUpdateCount % 5 != 0) {
                                AppHelpers.incrementSkipUpdateVersion(splashActivity.updateInfo.version);
                                break;
                            }
                            // Step 3 marks the update dialog as shown, and returning here keeps
                            // the login check from running.
                            splashActivity.currentStep = 3;
                            splashActivity.showUpdateDialog();
                            return;
                        }
                    }
                    // Step 4 is reached when there is no update, when the server version is not
                    // newer, or when the prompt was skipped; the login check is held back while
                    // the activity is paused.
                    splashActivity.currentStep = 4;
                    if (!splashActivity.isPaused) {
                        splashActivity.checkLoginState();
                    }
                } else {
                    new HttpException(response);
                    splashActivity.showErrorDialog(false);
                }
                return;
            case 11:
                okhttp3.Response httpRequest2 = response.raw();
                ApiCallback apiCallback = (ApiCallback) this.target;
                // A cancelled call ends without calling either callback method, both here and in
                // onFailure.
                if (call.isCanceled()) {
                    return;
                }
                App.logKillSwitch("remove token response code:" + httpRequest2.code());
                Object obj2 = response.body();
                if (obj2 != null && httpRequest2.code() == 200) {
                    apiCallback.onSuccess();
                    return;
                } else {
                    new HttpException(response);
                    apiCallback.onFailure();
                    return;
                }
            case 14:
                PurchaseReadyListener readyListener = (PurchaseReadyListener) this.target;
                okhttp3.Response httpRequest3 = response.raw();
                App.logKillSwitch("purchase is ready response code:" + httpRequest3.code());
                Object obj3 = response.body();
                if (obj3 != null && httpRequest3.code() == 200) {
                    readyListener.onReady(((ReadyResponse) obj3).result);
                    return;
                } else {
                    readyListener.onError(new HttpException(response));
                    return;
                }
            // Any other type code is handled as the product list request, with target a
            // MultiDispatcher whose delegate is the purchase sheet.
            default:
                MultiDispatcher multiDispatcher = (MultiDispatcher) this.target;
                okhttp3.Response httpRequest4 = response.raw();
                App.logKillSwitch("purchase products response code:" + httpRequest4.code());
                Object obj4 = response.body();
                if (obj4 != null && httpRequest4.code() == 200) {
                    ProductList productList = (ProductList) obj4;
                    // The list and its fetch time are cached before success is checked, so a body
                    // reporting failure still replaces the cache.
                    AppUtils.putString("products", new com.google.gson.Gson().toJson(productList, ProductList.class));
                    AppUtils.putLong("products_last_time", System.currentTimeMillis());
                    if (productList.success) {
                        PurchaseSheet purchaseSheet = (PurchaseSheet) multiDispatcher.delegate;
                        purchaseSheet.products = productList.items;
                        if (purchaseSheet.products != null) {
                            // The products are passed on only after the billing client connects;
                            // the callback gets the sheet whose products were just set.
                            purchaseSheet.billingClient.startConnection(new ProductsLoadCallback(purchaseSheet));
                            return;
                        }
                        return;
                    }
                    return;
                }
                new HttpException(response);
                // An empty or non-200 response moves the dispatcher to its next step instead of
                // reporting an error.
                multiDispatcher.advanceStep();
                return;
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th) {
        switch (this.type) {
            case 10:
                App.logKillSwitch("version failure:" + th.getMessage());
                ((SplashActivity) ((VersionCheckCallback) this.target).activity).showErrorDialog(false);
                return;
            case 11:
                if (call.isCanceled()) {
                    return;
                }
                App.logKillSwitch("remove token failure:" + th.getMessage());
                ((ApiCallback) this.target).onFailure();
                return;
            case 14:
                App.logKillSwitch("purchase is ready failure:" + th.getMessage());
                ((PurchaseReadyListener) this.target).onError(th);
                return;
            default:
                App.logKillSwitch("purchase products failure:" + th.getMessage());
                ((MultiDispatcher) this.target).advanceStep();
                return;
        }
    }
}
