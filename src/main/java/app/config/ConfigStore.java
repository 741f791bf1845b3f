/*
 * Builds the Retrofit client for the purchase endpoints and keeps one shared, cached copy of the
 * per-app routing settings. getInstance rebuilds the client only when the resolved API base URL
 * differs from the one it was last built with. It reuses ApiHolder's HTTP client and main handler.
 * The settings are created on the first load, followed through a shared-preferences listener, and
 * re-read whenever AppConfig.cacheStale is set. reload, sync, applyPerAppSetting and clear all
 * work by setting that flag, so the next load re-reads. Reads and writes of the settings go
 * through AppConfig.lock.
 */
package app.config;

import android.content.Context;

import com.google.gson.Gson;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.VpnSessionManager;

import java.util.ArrayList;

import app.api.ResponseBody;
import app.billing.PurchaseInfo;
import app.models.ProductList;
import app.settings.AppConfig;
import app.sheets.PrefsListener;
import app.storage.AppUtils;
import models.ReadyResponse;
import purchases.ValidationResponse;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The purchase service (same base URL and client as ApiService) and the per-app routing settings
 * the tunnel reads.
 */
public final class ConfigStore {

    /** The purchase endpoints. */
    public interface Service {
        @GET("api/purchase/products")
        Call<ProductList> getProducts();

        /** Whether the direct (Telegram) payment button is shown. */
        @GET("api/purchase/direct")
        Call<ResponseBody> getDirectPayStatus();

        /** Whether purchases are taken right now; asked before each billing flow. */
        @GET("api/purchase/ready")
        Call<ReadyResponse> isPurchaseReady();

        /** A new account bought in the store; its details go to email. */
        @FormUrlEncoded
        @POST("api/purchase/validate")
        Call<ResponseBody> validatePurchase(@Field("product_id") String productId, @Field("purchase_token") String token, @Field("email") String email);

        /** An extension bought in the store for username. */
        @FormUrlEncoded
        @POST("api/purchase/renew")
        Call<ValidationResponse> renewPurchase(@Field("product_id") String productId, @Field("purchase_token") String token, @Field("email") String email, @Field("username") String username);

        /**
         * Asks the server for the purchase details stored for username.
         */
        @FormUrlEncoded
        @POST("api/purchase/info")
        Call<PurchaseInfo> fetchPurchase(@Field("username") String username);
    }

    /**
     * The cached client, together with the base URL it was built for; getInstance replaces both as
     * a pair.
     */
    public static Service service;
    public static String serviceBaseUrl;
    /**
     * Created once by load and then reused; clear empties its fields but keeps the object.
     */
    public static AppConfig settings;
    public static PrefsListener settingsListener;

    /** Built again when the API base URL changed. */
    public static synchronized Service getInstance() {
        // The URL is resolved on every call, so a changed API base URL takes effect on the next
        // request. For example, if serviceBaseUrl holds the old URL and the resolver now returns
        // another, a new Service is built and the old one is dropped.
        String baseUrl = VpnSessionManager.resolveApiBaseUrl();
        if (service == null || !baseUrl.equals(serviceBaseUrl)) {
            // Callbacks run through ApiHolder's main handler, so enqueued calls report back on the
            // main thread.
            service = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .client(ApiHolder.instance.httpClient).callbackExecutor(ApiHolder.instance.mainHandler::post).build().create(Service.class);
            // Recorded only after a successful build, so a build that throws leaves the previous
            // client and URL in place.
            serviceBaseUrl = baseUrl;
        }
        return service;
    }

    /** Reads the settings if they were never read or went stale, and follows later changes. */
    public static void load() {
        synchronized (AppConfig.lock) {
            // First use only. The listener is kept in a static field because SharedPreferences
            // holds its listeners only weakly and would otherwise lose it.
            if (settings == null) {
                settings = new AppConfig();
                settingsListener = new PrefsListener(1, settings);
                AppUtils.getPrefs().registerOnSharedPreferenceChangeListener(settingsListener);
            }
            // reload runs only while the flag is set, and the flag is cleared afterwards. Repeated
            // loads therefore do no work until the next invalidation.
            if (AppConfig.cacheStale) {
                settings.reload();
                AppConfig.cacheStale = false;
            }
        }
    }

    /** After the disabled apps were saved. */
    public static void reload(Context context) {
        // The flag is set before load, so the settings are re-read even when they already exist.
        AppConfig.cacheStale = true;
        load();
    }

    /** After per-app was switched off by Smart DNS. */
    public static void sync(Context context) {
        reload(context);
    }

    /** After the per-app switch changed. */
    public static void applyPerAppSetting(Context context) {
        reload(context);
    }

    /** No account is stored: what was read for the last one is dropped. */
    public static void clear() {
        synchronized (AppConfig.lock) {
            if (settings != null) {
                // Readers see per-app routing off and no disabled apps until the next load. The
                // stale flag below makes that load read the stored values again.
                settings.perAppEnabled = false;
                settings.disabledApps = new ArrayList<>();
            }
            AppConfig.cacheStale = true;
        }
    }

    public static ArrayList<String> getDisabledApps() {
        // load guarantees settings is non-null here. The returned list is a copy, so callers
        // cannot change the shared settings through it.
        load();
        return new ArrayList<>(settings.disabledApps);
    }
}
