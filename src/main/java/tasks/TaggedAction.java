/*
 * Waits for the purchase service's readiness answer, then, on the UI thread, either reports that
 * purchases are unavailable or goes on with the purchase. onReady and onError each store their
 * value and post this same object to runOnUiThread, so run reads whatever was stored. For kind 16,
 * extra is an email string and the billing flow is launched. For any other kind, extra is a
 * Purchase: it is validated at once when an email is found, and otherwise handed to an email
 * sheet. The final constructor flag is ignored.
 */
package tasks;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.App;

import java.util.Collections;

import app.requests.ClockSource;
import app.sheets.PurchaseEmailSheet;
import app.sheets.PurchaseSheet;
import app.storage.AppUtils;
import purchase.PurchaseReadyListener;

/**
 * A product row's purchase, started once the purchase service says it takes purchases. Kind 16
 * buys the product for an email (extra); kind 17 goes on with the store purchase already made
 * (extra), asking for the email first unless it is known (extension, or kept while pending).
 */
public final class TaggedAction implements PurchaseReadyListener, Runnable {
    public final PurchaseSheet presenter;
    public final ProductDetails productDetails;
    public final Object extra;
    public final int kind;
    /**
     * Written by onReady or onError on the callback's thread, then read by run after it has been
     * posted to the UI thread.
     */
    public boolean ready;
    /**
     * Since ready starts as false, a call to onError alone always leads run into the error
     * message.
     */
    public Throwable error;

    public TaggedAction(PurchaseSheet presenter, ProductDetails productDetails, Object extra, int kind, boolean unused) {
        this.presenter = presenter;
        this.productDetails = productDetails;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void onReady(boolean ready) {
        this.ready = ready;
        // run is posted to the activity's UI thread, where it hides the loading view, shows sheets
        // and launches the billing flow.
        presenter.activity.runOnUiThread(this);
    }

    @Override
    public void onError(Throwable error) {
        this.error = error;
        presenter.activity.runOnUiThread(this);
    }

    /** The account's email when extending, else the one kept for this purchase while it was pending. */
    private static String emailFor(PurchaseSheet sheet, Purchase purchase) {
        // getString3 looks up the value stored under the purchase token as the key, and returns
        // null when nothing was kept.
        return sheet.isExtend ? sheet.email : AppUtils.getString3(purchase.getPurchaseToken(), null);
    }

    @Override
    public void run() {
        PurchaseSheet sheet = presenter;
        sheet.hideLoading();
        // A failure and a false answer end the same way, so the user sees a single message for
        // both.
        if (error != null || !ready) {
            sheet.showMessage("Error", "Purchases are not available right now, please try again later");
            return;
        }
        if (kind == 16) {
            // onPurchasesUpdated validates the purchase with this email.
            sheet.pendingEmail = (String) extra;
            BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())).build();
            // Only the immediate BillingResult is logged here; the purchase's outcome arrives
            // later through the billing client's listener.
            App.logKillSwitch("launch billing flow:" + sheet.billingClient.launchBillingFlow(sheet.activity, params));
        } else if (emailFor(sheet, (Purchase) extra) != null) {
            sheet.validatePurchase((Purchase) extra, emailFor(sheet, (Purchase) extra));
        } else if (sheet.activity.getSupportFragmentManager().findFragmentByTag("email_dialog_fragment") == null) {
            // The sheet is titled with the product name and given a ClockSource built from this
            // sheet, the purchase and kind 16.
            new PurchaseEmailSheet(productDetails.getName(), new ClockSource(sheet, extra, 16, false))
                    .show(sheet.activity.getSupportFragmentManager(), "email_dialog_fragment");
        }
    }
}
