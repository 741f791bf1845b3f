/*
 * Lets the user buy a new account or extend one (isExtend) through Google Play Billing. onCreate
 * builds a BillingClient with this sheet as its purchase listener. onViewCreated starts
 * loadProducts and a separate direct-pay status request. Loaded products lead to a billing
 * connection, a product-details query and showProducts, which installs a ProductAdapter. Purchase
 * results come back through onPurchasesUpdated, which either validates a single completed purchase
 * with the server or refreshes the adapter's purchase list. Dialogs created while the sheet is
 * paused are held until onResume, and lock guards the adapter and its lists.
 */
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
import app.config.ConfigStore;
import com.android.billingclient.api.PendingPurchasesParams;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import app.dispatch2.Dispatcher;
import app.dispatch2.MultiTypeHandler;
import app.models.ProductList;
import app.storage.AppUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

public class PurchaseSheet extends BaseSheetFragment implements View.OnClickListener, PurchasesUpdatedListener {

   /**
    * True only when built with the email constructor. It selects the extend title and makes
    * completed purchases get is_renew_ flags.
    */
   public final boolean isExtend;
   public String email;
   public BaseVpnActivity activity;
   public BillingClient billingClient;
   public LinearLayout loadingLayout;
   public LinearLayout errorLayout;
   public ProductAdapter adapter;
   public RecyclerView productsList;
   public TextView retryText;
   public Button telegramButton;
   public ProgressDialog loadingDialog;
   /**
    * currentDialog is the dialog shown last, which onDestroy dismisses. pendingDialog holds one
    * built while paused, and onResume shows it.
    */
   public AlertDialog currentDialog;
   public AlertDialog pendingDialog;
   /**
    * Held while showProducts and updatePurchases swap adapter, selectedItems and cachedItems, so
    * one never sees the other half-done.
    */
   public final Object lock = new Object();
   /**
    * Cleared in onPause and set in onResume. showMessage uses it to show a dialog now or defer it.
    */
   public boolean visible = true;
   public boolean purchasePending = false;
   /**
    * Filled from the cache or the server. Null stops ProductsLoadCallback from reopening a dropped
    * billing connection.
    */
   public List products;
   public AbstractCollection selectedItems;
   /**
    * Last known purchases. showProducts passes them to each new adapter, so purchases that arrive
    * before the product details are not lost.
    */
   public ArrayList cachedItems;
   public int requestId;
   /**
    * Email for the purchase flow in progress. onPurchasesUpdated reads it and resets it to null
    * after every update, whether or not it succeeded.
    */
   public String pendingEmail;

   /**
    * Does nothing unless purchasePending is set. Otherwise it opens another billing connection
    * whose handler is a MultiTypeHandler of type 20 bound to this sheet.
    */
   public static void checkPendingPurchase(PurchaseSheet sheet) {
      if (!sheet.purchasePending) {
         return;
      }

      App.logKillSwitch("get pending purchase");
      BillingClient billingClient = sheet.billingClient;

      billingClient.startConnection(new MultiTypeHandler(20, sheet));
   }

   /**
    * Buy flow: isExtend is false and email stays null.
    */
   public PurchaseSheet() {
      this.cachedItems = new ArrayList();
      this.requestId = 0;
      this.isExtend = false;
   }

   public PurchaseSheet(String email) {
      this.cachedItems = new ArrayList();
      this.requestId = 0;
      this.isExtend = true;
      this.email = email;
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // The loading dialog and the current dialog are dismissed so they don't outlive the sheet.
      hideLoading();
      if (this.currentDialog != null && this.currentDialog.isShowing()) {
         this.currentDialog.dismiss();
      }
   }

   @Override
   public final void onPause() {
      super.onPause();
      this.visible = false;
   }

   @Override
   public final void onResume() {
      super.onResume();
      this.visible = true;
      // A dialog deferred while paused is shown now and becomes currentDialog, so onDestroy can
      // dismiss it later.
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
      // The direct-pay status request uses its own ProductsLoadCallback and runs alongside the
      // product load.
      ConfigStore.getInstance().getDirectPayStatus().enqueue(new MultiDispatcher(16, callback));
   }

   public final void hideLoading() {
      if(this.loadingDialog != null && this.loadingDialog.isShowing()) {
         this.loadingDialog.dismiss();
      }
   }

   /** The store's purchases of these products; rows show CONTINUE or PENDING for them. */
   public final void updatePurchases(List purchases) {
      synchronized (this.lock) {
         // The incoming list is copied. A live adapter is repointed and redrawn, and one created
         // later picks the copy up in showProducts.
         this.cachedItems = new ArrayList(purchases);
         if (this.adapter != null) {
            this.adapter.purchases = this.cachedItems;
            this.adapter.notifyDataSetChanged();
         }
      }
   }

   /** The store's details of the products arrived: the list replaces the loading state. */
   public final void showProducts(List details) {
      // Details that arrive before onCreateView has bound the list are dropped.
      if (this.productsList == null) {
         return;
      }
      synchronized (this.lock) {
         this.selectedItems = new ArrayList(details);
         this.adapter = new ProductAdapter();
         this.adapter.products = this.products;
         this.adapter.productDetailsList = this.selectedItems;
         this.adapter.purchases = this.cachedItems;
         this.adapter.presenter = this;
         this.productsList.setAdapter(this.adapter);
      }
      // 8 is GONE and 0 is VISIBLE. For example, an empty details list shows the error layout and
      // its retry text, and hides the list.
      this.loadingLayout.setVisibility(8);
      this.errorLayout.setVisibility(details.isEmpty() ? 0 : 8);
      this.productsList.setVisibility(details.isEmpty() ? 8 : 0);
   }

   public final void loadProducts() {
      // The cache is used only while saved time + 172800000 ms (48 h) lies in the future. With no
      // saved time the default 0 gives 172800000, which is already past, so the server is asked. A
      // cache read that fails to parse, or no cached JSON at all, also falls through to the server
      // request at the end.
      MultiDispatcher callback = new MultiDispatcher(23, this);
      // A cached product list is used for up to two days.
      if (AppUtils.getLong2("products_last_time", 0L) + 172800000L > System.currentTimeMillis()) {
         ProductList cached = null;
         String json = AppUtils.getString3("products", null);
         if (json != null) {
            Gson gson = new Gson();
            try {
               cached = (ProductList) gson.fromJson(json, com.google.gson.reflect.TypeToken.get(ProductList.class));
            } catch (Exception e) {
               // The unparsable JSON is erased, so later calls don't try it again.
               AppUtils.putString("products", null);
            }
         }
         if (cached != null) {
            if (cached.success) {
               PurchaseSheet sheet = (PurchaseSheet) callback.delegate;
               // A cached list with null items ends the load without opening a billing connection.
               if ((sheet.products = cached.items) == null) {
                  return;
               }
               sheet.billingClient.startConnection(new ProductsLoadCallback(sheet));
            }
            return;
         }
      }
      // Server request for the product list, with this sheet wrapped as a MultiDispatcher of type
      // 23 inside a Dispatcher of type 15.
      ConfigStore.getInstance().getProducts().enqueue(new Dispatcher(15, callback));
   }

   public final void showMessage(String title, String message) {
      this.currentDialog = new AlertDialog.Builder(this.activity).setTitle(title).setMessage(message).setPositiveButton("OK", new MultiActionClickListener(0, this)).create();
      // Only one dialog is deferred: a second message while paused replaces the first in
      // pendingDialog.
      if(this.visible) {
         this.currentDialog.show();
      } else {
         this.pendingDialog = this.currentDialog;
      }
   }

   @Override
   public final void onPurchasesUpdated(BillingResult result, List purchases) {
      App.logKillSwitch("on purchases updated billingResult :" + result);
      // Code 0 is OK. Any other code, a null list or an empty list shows the failure toast, and
      // this includes a cancelled purchase flow.
      if (result.getResponseCode() == 0 && purchases != null && !purchases.isEmpty()) {
         if (this.isExtend) {
            for (Purchase purchase : (List<Purchase>) purchases) {
               // The is_renew_ flag keyed by purchase token later makes validatePurchase use the
               // renew request instead of plain validation.
               AppUtils.putBoolean("is_renew_".concat(purchase.getPurchaseToken()), true);
            }
         }
         boolean hasPending = false;
         if (this.pendingEmail != null) {
            // Remember the email of a pending purchase until its payment is completed.
            for (Purchase purchase : (List<Purchase>) purchases) {
               // State 2 is Purchase.PurchaseState.PENDING. The token is mapped to the email so
               // the purchase can be completed after payment.
               if (purchase.getPurchaseState() == 2) {
                  String email = this.pendingEmail;
                  AppUtils.putString(purchase.getPurchaseToken(), email);
                  hasPending = true;
               }
            }
         }
         // Validation needs an email, exactly one purchase (the list is non-empty here) and none
         // pending. Example: one PURCHASED item with pendingEmail set goes to validatePurchase,
         // while two purchases only refresh the list.
         if (this.pendingEmail != null && purchases.size() <= 1 && !hasPending) {
            Purchase purchase = (Purchase) purchases.get(0);
            App.logKillSwitch("on purchases updated purchase");
            validatePurchase(purchase, this.pendingEmail);
         } else {
            this.activity.runOnUiThread(() -> updatePurchases(purchases));
         }
         if (hasPending) {
            showMessage("Pending",
                    "Your purchase is pending, please come back here after completing the payment to continue shopping");
         }
      } else {
         Toast.makeText(this.activity, "Your payment was not successful", 1).show();
      }
      this.pendingEmail = null;
   }

   public final void showLoading() {
      // Each call replaces loadingDialog, and hideLoading dismisses only the dialog referenced
      // last.
      this.loadingDialog = new ProgressDialog(this.activity);
      this.loadingDialog.setTitle("");
      this.loadingDialog.setMessage("Loading...");
      this.loadingDialog.setIndeterminate(true);
      this.loadingDialog.setCancelable(false);

      this.loadingDialog.show();
   }

   public final void validatePurchase(Purchase purchase, String email) {
      // A missing email and any purchase state other than 1 (PURCHASED) end with a message dialog,
      // so a pending purchase also gets the unsuccessful message.
      if(email == null) {
         showMessage("Error", "Please enter your email correctly");
      } else {
         if(purchase.getPurchaseState() != 1) {
            showMessage("Unsuccessful", "An error occurred while validating your purchase. If money is deducted from your account, contact support");
         } else {
            // Only the first product id of the purchase is sent to the server.
            String productId = (String)purchase.getProducts().get(0);
            String token = purchase.getPurchaseToken();
            this.loadingDialog = new ProgressDialog(this.activity);
            this.loadingDialog.setTitle("");
            this.loadingDialog.setMessage("Validating purchase...");
            this.loadingDialog.setIndeterminate(true);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
            KeyBuilder callback = new KeyBuilder(this, purchase, 18, false);
            // A token flagged as a renewal uses the renew request. Before it runs, the user's
            // cached purchase information is blanked and its timestamp set to 0, with both keys
            // built from the lowercased username.
            if(!AppUtils.getBoolean2("is_renew_".concat(token), false)) {
               ConfigStore.getInstance().validatePurchase(productId, token, email).enqueue(new MultiDispatcher(17, callback));
            } else {
               String username = AppHelpers.getUsername();
               String infoKey = "purchase_information_" + username.toLowerCase();
               String lastTimeKey = "purchase_information_last_time_" + username.toLowerCase();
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
         startActivity(intent);
      }
      // Retry returns the views to the loading state and runs loadProducts again from the start.
      if (view == this.retryText) {
         this.errorLayout.setVisibility(8);
         this.productsList.setVisibility(8);
         this.loadingLayout.setVisibility(0);
         this.requestId = 0;
         loadProducts();
      }
   }

   @Override
   public final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      BaseVpnActivity activity = (BaseVpnActivity) getActivity();
      this.activity = activity;
      // getActivity() may return null in onCreate, and billingClient is then not built.
      if (activity != null) {
         // Enabling pending one-time purchases lets PENDING purchases reach onPurchasesUpdated,
         // where their email is saved.
         this.billingClient = BillingClient.newBuilder(activity).setListener(this)
                 .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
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
              .setLayoutManager(new LinearLayoutManager(view.getContext()));
      // Only the loading layout is visible at first. showProducts later switches to the list or to
      // the error layout.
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
