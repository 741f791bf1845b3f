/*
 * Drives product loading for a PurchaseSheet through Google Play Billing. When billing setup
 * reports OK, it asks for details of every product in the sheet's list as in-app items. It then
 * marks a purchase as pending and starts the pending-purchase check. The returned details are
 * handed to showProducts on the UI thread. A positive result reveals the direct-pay button. A lost
 * billing connection is reopened with a fresh callback, but only while the sheet still has a
 * product list.
 */
package app.sheets;

import app.callbacks.MultiDispatcher;
import app.dispatch2.Dispatcher;
import app.dispatch2.MultiTypeHandler;
import app.listeners.ResultCallback;
import app.models.Product;
import logging.Logger;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lanvonia.vpn.client.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ProductsLoadCallback implements ResultCallback, BillingClientStateListener, ProductDetailsResponseListener {

   public final PurchaseSheet sheet;

   public ProductsLoadCallback(PurchaseSheet sheet) {
      this.sheet = sheet;
   }

   @Override
   public void onBillingSetupFinished(BillingResult result) {
      App.logKillSwitch("get products from google on billing setup finished:" + result);
      // Response code 0 is BillingClient's OK. Any other setup result is only logged, with no
      // query and no retry.
      if (result.getResponseCode() == 0) {
         ArrayList list = new ArrayList<>();
         PurchaseSheet sheet = this.sheet;
         for (Product product : (List<Product>) sheet.products) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product.productId).setProductType("inapp").build());
         }
         QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
                  sheet.billingClient.queryProductDetailsAsync(params, this);
                  // The flag must be set first, because checkPendingPurchase returns at once while
                  // purchasePending is false.
                  sheet.purchasePending = true;
                  PurchaseSheet.checkPendingPurchase(sheet);
                  return;
      }
   }

   /** The store's details of the queried products; the sheet lists them on the UI thread. */
   @Override
   public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
      App.logKillSwitch("get products from google on product details response:" + result);
      // The details list can be empty, and showProducts then shows the error layout.
      this.sheet.activity.runOnUiThread(() -> this.sheet.showProducts(details));
   }

   @Override
   public void onResult(boolean available) {
      if (available) {
         // 0 is View.VISIBLE. The button starts GONE in onCreateView, so a false result or onError
         // leaves it hidden.
         this.sheet.telegramButton.setVisibility(0);
      }
   }

   @Override
   public void onError(Throwable e) {
   }

   @Override
   public void onBillingServiceDisconnected() {
      PurchaseSheet sheet = this.sheet;
      // Without a product list there is nothing to query, so the connection is not reopened.
      if (sheet.products == null) {
         return;
      }
      sheet.billingClient.startConnection(new ProductsLoadCallback(sheet));
   }
}
