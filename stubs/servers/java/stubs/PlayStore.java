/*
 * Stand-in for the Play Store's billing service (package com.android.vending), which this machine
 * lacks. The real billing library binds it by action com.android.vending.billing.InAppBillingService.BIND
 * and calls it through the in-app billing binder interface (com.android.vending.billing.IInAppBillingService);
 * this Binder answers those calls from the products it holds (ids, titles and prices, the API
 * stand-in's): billing is supported, the products' details, the purchases the user owns (none at
 * first), a purchase screen, consumption. The purchase screen ends unpaid (the user cancels) unless a
 * test's own payNext() made the next purchase paid: that one is then owned, with a new token that
 * isPaid() confirms to the API stand-in. app.testing.Host registers it and plays its purchase screen.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayStore extends Binder {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public final Context context;
    public final JsonArray products;
    /** Purchases the user owns and has not consumed: token -> purchase data. */
    public final Map<String, String> owned = new LinkedHashMap<>();
    /** Every token issued for a paid purchase: token -> product id. */
    public final Map<String, String> paid = new ConcurrentHashMap<>();
    public boolean payNext;
    /** The product of the purchase screen last opened, and the app that opened it. */
    public String buying, buyer;

    public PlayStore(Context context, JsonArray products) {
        this.context = context;
        this.products = products;
    }

    /** The test's own call: the next purchase is paid. */
    public void payNext() {
        payNext = true;
    }

    public boolean isPaid(String productId, String token) {
        return productId != null && productId.equals(paid.get(token));
    }

    /** Transaction codes and arguments of IInAppBillingService: apiVersion, packageName, then per call. */
    @Override
    protected synchronized boolean onTransact(int code, Parcel in, Parcel out, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            out.writeString("com.android.vending.billing.IInAppBillingService");
            return true;
        }
        in.enforceInterface("com.android.vending.billing.IInAppBillingService");
        in.readInt();
        String packageName = in.readString();
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        switch (code) {
            case 1: // isBillingSupported(type): every type, every version
                out.writeNoException();
                out.writeInt(0);
                return true;
            case 901: { // getSkuDetailsExtraParams(type, skus, extraParams)
                String type = in.readString();
                ArrayList<String> details = new ArrayList<>();
                for (String id : in.readInt() == 0 ? new ArrayList<String>() : Bundle.CREATOR.createFromParcel(in).getStringArrayList("ITEM_ID_LIST")) {
                    JsonObject product = product(id);
                    if (product == null) continue;
                    JsonObject offer = new JsonObject();
                    // Every price is given in US dollars, as "$" plus the held price. Google Play
                    // formats the price in the user's own currency.
                    offer.addProperty("formattedPrice", "$" + product.get("price").getAsString());
                    offer.addProperty("priceAmountMicros", Math.round(product.get("price").getAsDouble() * 1_000_000));
                    offer.addProperty("priceCurrencyCode", "USD");
                    JsonObject json = new JsonObject();
                    json.addProperty("productId", id);
                    json.addProperty("type", type);
                    json.add("title", product.get("title"));
                    json.add("name", product.get("title"));
                    // The description is always empty. Google Play returns the one set for the
                    // product.
                    json.addProperty("description", "");
                    json.addProperty("packageName", packageName);
                    json.add("oneTimePurchaseOfferDetails", offer);
                    details.add(json.toString());
                }
                reply.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case 11: { // getPurchasesExtraParams(type, continuationToken, extraParams)
                // The type and continuation token are never read. Every owned, unconsumed purchase
                // is listed whatever type was asked for, all in one page. Google Play lists
                // purchases by type.
                ArrayList<String> ids = new ArrayList<>(), signatures = new ArrayList<>();
                for (String token : owned.keySet()) {
                    ids.add(paid.get(token));
                    // Each signature is an empty string, where Google Play signs the purchase
                    // data. App code that checks signatures sees these purchases as unsigned.
                    signatures.add("");
                }
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                break;
            }
            case 8: // getBuyIntentExtraParams(sku, type, developerPayload, extraParams)
                buying = in.readString();
                buyer = packageName;
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                        new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
                break;
            case 12: // consumePurchaseExtraParams(purchaseToken, extraParams)
                if (owned.remove(in.readString()) == null) reply.putInt("RESPONSE_CODE", 8); // ITEM_NOT_OWNED
                break;
            default:
                // Only the transaction codes above are answered. Any other call of the billing
                // interface, such as acknowledging a purchase, gets false and so fails, unlike on
                // the Play Store.
                return false;
        }
        out.writeNoException();
        out.writeInt(1);
        reply.writeToParcel(out, 0);
        return true;
    }

    /**
     * What the purchase screen hands back when the user leaves it: a cancellation (RESPONSE_CODE 1),
     * or, after payNext(), the paid purchase's data with its new token.
     */
    public synchronized Intent leavePurchaseScreen() {
        Intent result = new Intent();
        if (!payNext || product(buying) == null) return result.putExtra("RESPONSE_CODE", 1);
        payNext = false;
        String token = UUID.randomUUID().toString();
        JsonObject purchase = new JsonObject();
        // The order id is made up from a count of paid purchases. The purchase time comes from the
        // local clock.
        purchase.addProperty("orderId", "GPA.stand-in-" + (paid.size() + 1));
        purchase.addProperty("packageName", buyer);
        purchase.addProperty("productId", buying);
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("purchaseToken", token);
        purchase.addProperty("quantity", 1);
        purchase.addProperty("acknowledged", false);
        paid.put(token, buying);
        owned.put(token, purchase.toString());
        return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    JsonObject product(String id) {
        for (JsonElement product : products) {
            if (product.getAsJsonObject().get("productId").getAsString().equals(id)) return product.getAsJsonObject();
        }
        return null;
    }
}
