// Library code R8 had inlined into app.sheets.PurchaseSheet.onCreate (BillingClient.Builder.build()), moved out of the
// build: onCreate now calls BillingClient.newBuilder(...).build(). Not compiled; the lines are kept verbatim.
         androidx.emoji2.text.f_2 builder = new androidx.emoji2.text.f_2(activity);
         /**
          * The sheet goes into the builder's c field and a new ListenerHolder made with 5 into its
          * a field; both are read back and null-checked before any client is built.
          */
         builder.c = this;
         builder.a = new ListenerHolder(5);
         /**
          * The listener is tested before the pending-purchase holder, so when both are missing
          * only the listener error is logged.
          */
         if ((PurchaseSheet) builder.c != null) {
            if ((ListenerHolder) builder.a != null) {
               PurchaseSheet listener = (PurchaseSheet) builder.c;
               ListenerHolder pendingParams = (ListenerHolder) builder.a;
               com.android.billingclient.api.a_2 client;
               if (listener != null) {
                  PurchaseSheet purchasesListener = (PurchaseSheet) builder.c;
                  // This sheet is passed as the purchases listener, so onPurchasesUpdated receives
                  // the results.
                  client = builder.a() ? new com.android.billingclient.api.u_2(pendingParams, activity, purchasesListener, builder)
                          : new com.android.billingclient.api.a_2(pendingParams, activity, purchasesListener, builder);
               } else {
                  client = builder.a() ? new com.android.billingclient.api.u_2(pendingParams, activity, builder)
                          : new com.android.billingclient.api.a_2(pendingParams, activity, builder);
               }
               // billingClient is assigned only on this path; each error branch logs and returns,
               // leaving the field as it was.
               this.billingClient = client;
               return;
            }
            // Reached when the holder in a is null, even though a listener was supplied.
            Logger.error("Pending purchases for one-time products must be supported.");
            return;
         }
         Logger.error("Please provide a valid listener for purchases updates.");
