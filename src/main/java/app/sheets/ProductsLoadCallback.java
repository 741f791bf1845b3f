package app.sheets;

import app.callbacks.MultiDispatcher;
import app.dispatch2.Dispatcher;
import app.dispatch2.MultiTypeHandler;
import app.listeners.ResultCallback;
import app.models.Product;
import logging.Logger;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.lanvonia.vpn.client.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ProductsLoadCallback implements ResultCallback, BillingClientStateListener {

   public final PurchaseSheet sheet;

   public ProductsLoadCallback(PurchaseSheet sheet) {
      this.sheet = sheet;
   }

   @Override
   public void onBillingSetupFinished(BillingResult result) {
      App.logKillSwitch("get products from google on billing setup finished:" + result);
      // Only response code 0 from the billing setup continues; any other code leaves the product
      // list unqueried.
      if (result.a == 0) {
         ArrayList list = new ArrayList<>();
         PurchaseSheet sheet = this.sheet;
         // One product with a null id aborts the whole query, so no product is requested rather
         // than a partial list.
         for (Product product : (List<Product>) sheet.products) {
            com.android.billingclient.api.h builder = new com.android.billingclient.api.h(0);
            String productId = builder.b = product.productId;
            builder.c = "inapp";
            if (productId != null) {
               list.add(new com.android.billingclient.api.i_2(builder));
               continue;
            }
            Logger.error("Product id must be provided.");
            return;
         }
         Dispatcher paramsBuilder = new Dispatcher(8, false);
         if (!list.isEmpty()) {
            // All requested products have to share one product type.
            HashSet types = new HashSet<>();
            int size = list.size();
            int i = 0;
            while (i < size) {
               Object item = list.get(i);
               i++;
               com.android.billingclient.api.i_2 entry = (com.android.billingclient.api.i_2) item;
               // "play_pass_subs" entries are ignored by the type check, so they may sit alongside
               // another type.
               if (!"play_pass_subs".equals(entry.b)) {
                  types.add(entry.b);
               }
            }
            if (types.size() <= 1) {
               if ((paramsBuilder.value = com.google.android.gms.internal.play_billing.r_2.p(list)) != null) {
                  MultiDispatcher params = new MultiDispatcher(paramsBuilder);
                  sheet.billingClient.b(params, new MultiTypeHandler(19, this));
                  // The flag is set before the call because checkPendingPurchase returns early
                  // while it is false.
                  sheet.purchasePending = true;
                  PurchaseSheet.checkPendingPurchase(sheet);
                  return;
               }
               Logger.error("Product list must be set to a non empty list.");
               return;
            }
            Logger.error("All products should be of the same product type.");
            return;
         }
         Logger.error("Product list cannot be empty.");
      }
   }

   @Override
   public void onResult(boolean available) {
      // The direct-pay button starts hidden and is only ever shown here, never hidden again.
      if (available) {
         this.sheet.telegramButton.setVisibility(0);
      }
   }

   @Override
   public void onError(Throwable e) {
   }

   @Override
   public void onBillingServiceDisconnected() {
      // Reconnects with a fresh callback only when a product list was loaded; otherwise there is
      // nothing to query.
      PurchaseSheet sheet = this.sheet;
      if (sheet.products == null) {
         return;
      }
      sheet.billingClient.c(new ProductsLoadCallback(sheet));
   }
}
