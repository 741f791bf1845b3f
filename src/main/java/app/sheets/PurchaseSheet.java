package app.sheets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.BaseVpnActivity;
import app.adapters.ProductAdapter;
import app.api.ConfigStore;
import app.billing.ListenerHolder;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.core.POJOAccessor;
import app.dispatch2.Dispatcher;
import app.dispatch2.MultiTypeHandler;
import app.models.ProductList;
import app.storage.AppUtils;
import logging.Logger;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.internal.measurement.x3_2;
import com.google.gson.Gson;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * Purchase sheet for buying a new account or, with an email, extending one. Loads products from a
 * two-day cache or the server, queries them from the billing client and validates completed
 * purchases.
 */
public class PurchaseSheet extends BaseSheetFragment implements View.OnClickListener, PurchasesUpdatedListener {

   public final boolean isExtend;
   public String email;
   public BaseVpnActivity activity;
   public com.android.billingclient.api.a_2 billingClient;
   public LinearLayout loadingLayout;
   public LinearLayout errorLayout;
   public ProductAdapter adapter;
   public RecyclerView productsList;
   public TextView retryText;
   public Button telegramButton;
   public ProgressDialog loadingDialog;
   public AlertDialog currentDialog;
   public AlertDialog pendingDialog;
   public final Object lock = new Object();
   public boolean visible = true;
   public boolean purchasePending = false;
   public List products;
   public AbstractCollection selectedItems;
   public ArrayList cachedItems;
   public int requestId;
   public String pendingEmail;

   /**
    * Does nothing until purchasePending is set by a successful product query.
    */
   public static void checkPendingPurchase(PurchaseSheet sheet) {
      if (!sheet.purchasePending) {
         return;
      }

      App.logKillSwitch("get pending purchase");
      com.android.billingclient.api.a_2 billingClient = sheet.billingClient;

      billingClient.c(new MultiTypeHandler(20, sheet));
   }

   public PurchaseSheet() {
      this.cachedItems = new ArrayList();
      this.requestId = 0;
      this.isExtend = false;
   }

   /**
    * Passing an email marks the sheet as an extension, which makes onPurchasesUpdated flag
    * purchases for renewal.
    */
   public PurchaseSheet(String email) {
      this.cachedItems = new ArrayList();
      this.requestId = 0;
      this.isExtend = true;
      this.email = email;
   }

   @Override
   public final void A() {
      N = true;
      // Loading and result dialogs are dismissed here so none outlives the sheet.
      hideLoading();
      if (this.currentDialog != null && this.currentDialog.isShowing()) {
         this.currentDialog.dismiss();
      }
   }

   @Override
   public final void E() {
      N = true;
      // While visible is false, showMessage stores its dialog in pendingDialog instead of showing
      // it.
      this.visible = false;
   }

   @Override
   public final void F() {
      N = true;
      this.visible = true;
      // Only the last deferred dialog survives, because showMessage overwrites pendingDialog.
      AlertDialog dialog = this.pendingDialog;
      if (dialog != null) {
         this.currentDialog = dialog;
         this.pendingDialog = null;
         dialog.show();
      }
   }

   @Override
   public final void onViewCreated(View view, Bundle args) {
      super.onViewCreated(view, args);
      loadProducts();
      ProductsLoadCallback callback = new ProductsLoadCallback(this);
      ConfigStore.getInstance().getDirectPayStatus().enqueue(new MultiDispatcher(16, callback));
   }

   public final void hideLoading() {
      if(this.loadingDialog != null && this.loadingDialog.isShowing()) {
         this.loadingDialog.dismiss();
      }
   }

   public final void loadProducts() {
      MultiDispatcher callback = new MultiDispatcher(23, this);
      // A cached product list is used for up to two days.
      if (AppUtils.getLong("products_last_time", 0L) + 172800000L > System.currentTimeMillis()) {
         ProductList cached = null;
         String json = AppUtils.getString("products", null);
         if (json != null) {
            Gson gson = new Gson();
            try {
               cached = (ProductList) gson.fromJson(json, new o9.a_2<>(ProductList.class));
            } catch (Exception e) {
               // An unparsable cache is removed, and with cached still null the server request
               // below runs.
               AppUtils.putString("products", null);
            }
         }
         if (cached != null) {
            // A cached list with success false ends here without a server request or billing
            // query.
            if (cached.success) {
               PurchaseSheet sheet = (PurchaseSheet) callback.target;
               if ((sheet.products = cached.products) == null) {
                  return;
               }
               sheet.billingClient.c(new ProductsLoadCallback(sheet));
            }
            return;
         }
      }
      // Cache missing, expired or unreadable: fetch the product list from the server.
      ConfigStore.getInstance().getProducts().enqueue(new Dispatcher(15, callback));
   }

   public final void showMessage(String title, String message) {
      // Shown at once when visible, otherwise held in pendingDialog until the sheet shows it.
      this.currentDialog = new AlertDialog.Builder(this.activity).setTitle(title).setMessage(message).setPositiveButton("OK", new MultiActionClickListener(0, this)).create();
      if(this.visible) {
         this.currentDialog.show();
      } else {
         this.pendingDialog = this.currentDialog;
      }
   }

   @Override
   public final void onPurchasesUpdated(BillingResult result, List purchases) {
      App.logKillSwitch("on purchases updated billingResult :" + result);
      // Any non-zero response or empty list is reported as a failed payment.
      if (result.a == 0 && purchases != null && !purchases.isEmpty()) {
         // Extension purchases are flagged per token so validatePurchase takes the renew request
         // instead of a new validation.
         if (this.isExtend) {
            for (Purchase purchase : (List<Purchase>) purchases) {
               AppUtils.putBoolean("is_renew_".concat(x3_2.i(purchase.c())), true);
            }
         }
         boolean hasPending = false;
         if (this.pendingEmail != null) {
            // Remember the email of a pending purchase until its payment is completed.
            for (Purchase purchase : (List<Purchase>) purchases) {
               if (purchase.b() == 2) {
                  String email = this.pendingEmail;
                  AppUtils.putString(x3_2.i(purchase.c()), email);
                  hasPending = true;
               }
            }
         }
         // Direct validation needs a pending email, exactly one purchase (the list is non-empty
         // here) and none in the pending state; everything else goes to the UI-thread runnable.
         if (this.pendingEmail != null && purchases.size() <= 1 && !hasPending) {
            Purchase purchase = (Purchase) purchases.get(0);
            App.logKillSwitch("on purchases updated purchase");
            validatePurchase(purchase, this.pendingEmail);
         } else {
            this.activity.runOnUiThread(new androidx.fragment.app.d_2(this, purchases, 10, false));
         }
         if (hasPending) {
            showMessage("Pending",
                    "Your purchase is pending, please come back here after completing the payment to continue shopping");
         }
      } else {
         Toast.makeText(this.activity, "Your payment was not successful", 1).show();
      }
      // The email is consumed by this update whatever the outcome, so a later update needs a new
      // one.
      this.pendingEmail = null;
   }

   public final void showLoading() {
      this.loadingDialog = new ProgressDialog(this.activity);
      this.loadingDialog.setTitle("");
      this.loadingDialog.setMessage("Loading...");
      this.loadingDialog.setIndeterminate(true);
      this.loadingDialog.setCancelable(false);

      this.loadingDialog.show();
   }

   public final void validatePurchase(Purchase purchase, String email) {
      if(email == null) {
         showMessage("Error", "Please enter your email correctly");
      } else {
         // Any b() value other than 1 is reported as a failure without contacting the server.
         if(purchase.b() != 1) {
            showMessage("Unsuccessful", "An error occurred while validating your purchase. If money is deducted from your account, contact support");
         } else {
            String productId = (String)purchase.a().get(0);
            String token = purchase.c();
            // The dialog cannot be cancelled, so it stays until hideLoading dismisses it.
            this.loadingDialog = new ProgressDialog(this.activity);
            this.loadingDialog.setTitle("");
            this.loadingDialog.setMessage("Validating purchase...");
            this.loadingDialog.setIndeterminate(true);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
            POJOAccessor callback = new POJOAccessor(this, purchase, 18, false);
            // Tokens flagged by an extension purchase use renewPurchase; all others use
            // validatePurchase.
            if(!AppUtils.getBoolean2("is_renew_".concat(x3_2.i(token)), false)) {
               ConfigStore.getInstance().validatePurchase(productId, token, email).enqueue(new MultiDispatcher(17, callback));
            } else {
               String username = AppHelpers.getUsername();
               // Keys use the lower-cased username, so differently cased names share one cache
               // entry.
               String infoKey = "purchase_information_" + username.toLowerCase();
               String lastTimeKey = "purchase_information_last_time_" + username.toLowerCase();
               // Clearing the stored information and zeroing its timestamp discards any cached
               // purchase details for this user after renewal.
               AppUtils.putString(infoKey, "");
               AppUtils.putLong(lastTimeKey, 0L);
               String currentUser = AppHelpers.getUsername();
               ConfigStore.getInstance().renewPurchase(productId, token, email, currentUser).enqueue(new MultiTypeHandler(13, callback));
            }
         }

      }
   }

   @Override
   public final void onClick(View view) {
      if (view == this.telegramButton) {
         Context context = this.activity;
         Intent intent;
         // Opens the chat in one Telegram client, then a second, and falls back to the web link
         // when neither is installed.
         try {
            context.getPackageManager().getPackageInfo("org.telegram.messenger", 0);
            intent = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=exampleshopbot"));
         } catch (PackageManager.NameNotFoundException e) {
            try {
               context.getPackageManager().getPackageInfo("org.thunderdog.challegram", 0);
               intent = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=exampleshopbot"));
            } catch (PackageManager.NameNotFoundException e1) {
               intent = new Intent("android.intent.action.VIEW",
                       Uri.parse("http://www.telegram.me/exampleshopbot"));
            }
         }
         Q(intent);
      }
      if (view == this.retryText) {
         this.errorLayout.setVisibility(8);
         this.productsList.setVisibility(8);
         this.loadingLayout.setVisibility(0);
         // Retry resets requestId to 0 and shows the loading layout before reloading.
         this.requestId = 0;
         loadProducts();
      }
   }

   @Override
   public final void y(Bundle bundle) {
      super.y(bundle);
      BaseVpnActivity activity = (BaseVpnActivity) l();
      this.activity = activity;
      // Without an activity no billing client is built and billingClient stays null.
      if (activity != null) {
         androidx.emoji2.text.f_2 builder = new androidx.emoji2.text.f_2(activity);
         builder.c = this;
         builder.a = new ListenerHolder(5);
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
               this.billingClient = client;
               return;
            }
            Logger.error("Pending purchases for one-time products must be supported.");
            return;
         }
         Logger.error("Please provide a valid listener for purchases updates.");
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      View view = inflater.inflate(R.layout.sheet_purchase, group, false);
      TextView toolbarTitle = (TextView) view.findViewById(R.id.txt_toolbar);
      this.loadingLayout = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
      this.errorLayout = (LinearLayout) view.findViewById(R.id.linear_layout_error);
      this.retryText = (TextView) view.findViewById(R.id.txt_tap_to_retry);
      this.telegramButton = (Button) view.findViewById(R.id.btn_direct_pay);
      (this.productsList = (RecyclerView) view.findViewById(R.id.recycler_products))
              .setLayoutManager(new LinearLayoutManager(0));
      // Starts in the loading state; the error layout, list and direct-pay button stay hidden
      // until results arrive.
      this.loadingLayout.setVisibility(0);
      this.errorLayout.setVisibility(8);
      this.telegramButton.setVisibility(8);
      this.telegramButton.setOnClickListener(this);
      this.retryText.setOnClickListener(this);
      this.productsList.setVisibility(8);
      if (this.isExtend) {
         toolbarTitle.setText("EXTENT ACCOUNT");
      } else {
         toolbarTitle.setText("BUY ACCOUNT");
      }
      return view.getRootView();
   }
}
