// Library code R8 had inlined into app.sheets.ProductsLoadCallback.onBillingSetupFinished (the Product and
// QueryProductDetailsParams builders with their checks), moved out of the build: the method now calls the real
// builders. Not compiled; the lines are kept verbatim.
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
