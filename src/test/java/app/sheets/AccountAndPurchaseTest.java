package app.sheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.StandIns;
import com.lanvonia.vpn.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.adapters.ProductViewHolder;
import app.core.AppHelpers;
import app.storage.AppUtils;
import app.testing.Host;
import stubs.ApiServer;
import stubs.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class AccountAndPurchaseTest {
    ApiServer api;
    PlayStore store;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        store = StandIns.startPlayStore();
        // Binds the app's services before any activity starts, so a screen that binds them gets
        // the registered binders.
        Host.bindServices();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** The home screen of a logged-in user; its re-login registers this device with the server. */
    void home() {
        StandIns.storeCredentials("demo", "demo-pass");
        // The account's catalog goes in as the logged-in user's data under the login key, as
        // ConnectTest.storeCatalog writes it.
        AppUtils.putString(AppHelpers.loginKey("data"), api.catalog(api.account("demo")).toString());
        main = Host.start(MainActivity.class);
        // Waiting here means every test starts with this device on the server, so the sheet lists
        // two devices: this one and the laptop.
        assertTrue(Host.idleUntil(() -> devices().contains(AppHelpers.getOrCreateDeviceToken())));
    }

    String devices() {
        // Reads under the api's monitor, the same lock refusedRemovalKeepsTheRow holds while it
        // edits this array.
        synchronized (api) {
            return api.account("demo").getAsJsonArray("devices").toString();
        }
    }

    static <T extends Fragment> T shown(FragmentActivity activity, String tag) {
        // The wait's result is ignored: if the tag never appears, the method returns null and the
        // caller fails on first use.
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    AccountSheet openAccount() {
        main.findViewById(R.id.nav_state).performClick();
        AccountSheet sheet = shown(main, "state_dialog_fragment");
        // A hidden loading bar and a visible email row mark an account that has finished loading;
        // reading the fields earlier would see empty views.
        assertTrue(Host.idleUntil(() -> sheet.loadingBar.getVisibility() == View.GONE && sheet.emailLayout.getVisibility() == View.VISIBLE));
        return sheet;
    }

    static PurchaseSheet purchaseSheet(FragmentActivity activity) {
        PurchaseSheet sheet = shown(activity, "purchase_dialog_fragment");
        assertTrue(Host.idleUntil(() -> sheet.productsList.getVisibility() == View.VISIBLE));
        return sheet;
    }

    /** The row at position, laid out. */
    static RecyclerView.ViewHolder row(RecyclerView rows, int position) {
        // Robolectric never lays out the list without a shown window, so it is measured and laid
        // out at 1000 by at most 2000 pixels. Without this, findViewHolderForAdapterPosition
        // returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(position);
    }

    static ShadowAlertDialog result(PurchaseSheet sheet) {
        // currentDialog can be set before it shows, so both conditions are awaited.
        assertTrue(Host.idleUntil(() -> sheet.currentDialog != null && sheet.currentDialog.isShowing()));
        return shadowOf(sheet.currentDialog);
    }

    /** J17: the account sheet shows the account and its devices, this one first and marked; removing another asks first. */
    @Test
    public void accountSheetListsDevicesAndRemovesOne() {
        home();
        AccountSheet sheet = openAccount();
        assertEquals("demo", sheet.usernameView.getText().toString());
        assertEquals("2099-12-31", sheet.expireDateView.getText().toString());
        assertEquals("demo@lanvonia.test", sheet.emailView.getText().toString());
        assertEquals(View.VISIBLE, sheet.extendCard.getVisibility());
        RecyclerView rows = sheet.getView().findViewById(R.id.recycler_sessions);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 is this device: it is marked as the current session and shows no remove button.
        View self = row(rows, 0).itemView;
        assertEquals(View.VISIBLE, self.findViewById(R.id.view_current_session).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.img_session_remove).getVisibility());
        View laptop = row(rows, 1).itemView;
        assertEquals("LENOVO-ThinkPad X1", ((TextView) laptop.findViewById(R.id.txt_session_name)).getText().toString());

        laptop.findViewById(R.id.img_session_remove).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remove the session \"LENOVO-ThinkPad X1\"?", shadowOf(ask).getMessage().toString());
        // Confirming sends the removal. The row goes only once the server has answered and the
        // loading dialog is cleared.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> rows.getAdapter().getItemCount() == 1 && sheet.loadingDialog == null));
        assertFalse(devices().contains("token-demo-laptop"));
    }

    /** J17: a removal the server refuses (the device already left) keeps the row and says so. */
    @Test
    public void refusedRemovalKeepsTheRow() {
        home();
        AccountSheet sheet = openAccount();
        RecyclerView rows = sheet.getView().findViewById(R.id.recycler_sessions);
        // The laptop is removed on the server side first, so the sheet still shows it but the
        // removal request is refused.
        synchronized (api) {
            api.account("demo").getAsJsonArray("devices").remove(ApiServer.indexOf(api.account("demo").getAsJsonArray("devices"), "token-demo-laptop"));
        }
        row(rows, 1).itemView.findViewById(R.id.img_session_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> sheet.loadingDialog == null));
        assertEquals("Failed to remove session", ShadowToast.getTextOfLatestToast());
        // The refused removal leaves both rows in the adapter.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /** J18: Extend buys a product in the store; the paid purchase renews the account, whose new expiry the account sheet shows. */
    @Test
    public void extendBuysInTheStoreAndRenewsTheAccount() {
        home();
        openAccount().extendButton.performClick();
        PurchaseSheet sheet = purchaseSheet(main);
        // Row 1 of the product list is the 12-month product, with its price and discount text.
        ProductViewHolder year = (ProductViewHolder) row(sheet.productsList, 1);
        assertEquals("12 months", year.txtProductTitle.getText().toString());
        assertEquals("$29.99", year.txtProductPrice.getText().toString());
        assertEquals("37% off", year.txtDiscount.getText().toString());

        // payNext makes the store answer the next purchase screen as paid. Without it, as in
        // unpaidOrUnknownPurchasesAreNotValidated, the purchase comes back unpaid.
        store.payNext();
        year.buyButton.performClick();
        Host.purchaseScreen(store);
        assertEquals("Your account has been extended.", result(sheet).getMessage().toString());
        // Nothing stays owned in the store after the renewal.
        assertTrue(store.owned.isEmpty());
        // A fresh open reloads the account: the 12-month product moved the expiry by one year,
        // from 2099-12-31 to 2100-12-31.
        assertEquals("2100-12-31", openAccount().expireDateView.getText().toString());
    }

    /** The email the purchase sheet asks for before buying a new account. */
    static void enterEmail(FragmentActivity activity) {
        PurchaseEmailSheet email = shown(activity, "email_dialog_fragment");
        email.emailInput.setText("new@lanvonia.test");
        email.continueButton.performClick();
    }

    /** Once the purchase is under way, the billing library hands the sheet a purchase whose token the store never issued. */
    static ShadowAlertDialog unknownPurchase(PurchaseSheet sheet) throws Exception {
        // Waits for the entered email to reach the sheet, so the forged purchase arrives while a
        // purchase is pending.
        assertTrue(Host.idleUntil(() -> sheet.pendingEmail != null));
        // Response code 0 reports success, so the sheet goes on to check the purchase with the
        // server, which refuses the token.
        sheet.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                List.of(new Purchase("{\"productId\":\"lanvonia_1_month\",\"purchaseToken\":\"forged\",\"purchaseState\":0}", "")));
        return result(sheet);
    }

    /**
     * J18 refused: buying a new account asks for the email, and the user leaving the store unpaid
     * gets nothing validated. A purchase token the store never issued is refused, for a new
     * account and for an extension.
     */
    @Test
    public void unpaidOrUnknownPurchasesAreNotValidated() throws Exception {
        SplashActivity splash = Host.start(SplashActivity.class);
        LoginSheet login = shown(splash, "login_dialog_fragment");
        // Buying a new account starts from the splash screen's login sheet, before anyone is
        // logged in.
        login.purchaseLayout.performClick();
        PurchaseSheet buy = purchaseSheet(splash);
        ProductViewHolder month = (ProductViewHolder) row(buy.productsList, 0);
        assertEquals("1 month", month.txtProductTitle.getText().toString());
        assertEquals("$3.99", month.txtProductPrice.getText().toString());
        month.buyButton.performClick();
        enterEmail(splash);
        // No payNext this time, so the store's purchase screen answers without payment.
        Host.purchaseScreen(store);
        assertTrue(Host.idleUntil(() -> "Your payment was not successful".equals(ShadowToast.getTextOfLatestToast())));
        // An unpaid purchase is never sent to the server for validation.
        assertFalse(api.requests.contains("api/purchase/validate"));

        month.buyButton.performClick();
        enterEmail(splash);
        assertEquals("Unsuccessful", unknownPurchase(buy).getTitle().toString());
        // This time the forged token does reach validation, and the server's refusal gives the
        // Unsuccessful title.
        assertTrue(api.requests.contains("api/purchase/validate"));

        // The same test then logs in and tries the forged token as an extension, which goes to the
        // renew endpoint instead.
        home();
        openAccount().extendButton.performClick();
        PurchaseSheet extend = purchaseSheet(main);
        ((ProductViewHolder) row(extend.productsList, 0)).buyButton.performClick();
        assertEquals("Unsuccessful", unknownPurchase(extend).getTitle().toString());
        assertTrue(api.requests.contains("api/purchase/renew"));
        // The expiry is unchanged, so the refused renewal extended nothing.
        assertEquals("2099-12-31", openAccount().expireDateView.getText().toString());
    }
}
