/*
 * Bottom sheet that asks for an email address before a purchase continues. On continue with a
 * valid address, there are two paths. For one request kind, the existing Purchase and the email go
 * to PurchaseSheet.validatePurchase. For any other kind, the purchase sheet shows loading and a
 * readiness check is queued with a dispatcher carrying the product details and the email. The
 * sheet then dismisses itself. An invalid address only shows a toast and leaves the sheet open.
 */
package app.sheets;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.R;

import tasks.TaggedAction;
import app.dispatch2.Dispatcher;
import app.requests.ClockSource;
import app.config.ConfigStore;

import java.util.regex.Pattern;

public final class PurchaseEmailSheet extends BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Holds the request kind, the PurchaseSheet in payload and a target. The target is cast to
     * Purchase for kind 16 and to ProductDetails for every other kind.
     */
    public final ClockSource request;
    public final String productTitle;
    public Button continueButton;
    public EditText emailInput;

    public PurchaseEmailSheet(String str, ClockSource request) {
        this.request = request;
        this.productTitle = str;
    }
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);

        // Resize mode makes the window shrink when the soft keyboard opens, so the content can
        // stay above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new SheetShowListener());
        return dialog;
    }

    @Override
    public final void onClick(View view) {
        if (view == this.continueButton) {
            String email = this.emailInput.getText().toString();

            if (Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}").matcher(email).matches()) {
                ClockSource _request = this.request;
                switch (_request.kind) {
                    case 16:
                        ((PurchaseSheet) _request.payload).validatePurchase((Purchase) _request.target, email);
                        break;
                    default:
                        PurchaseSheet purchaseSheet = (PurchaseSheet) _request.payload;
                        ProductDetails billingItem = (ProductDetails) _request.target;

                        purchaseSheet.showLoading();
                        TaggedAction task = new TaggedAction(purchaseSheet, billingItem, email, 16, false);
                        ConfigStore.getInstance().isPurchaseReady().enqueue(new Dispatcher(14, task));
                        break;
                }
                this.dismiss();
                return;
            }
            Toast.makeText(this.getContext(), "Please enter the correct email address", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.sheet_email, viewGroup, false);
        ((TextView) view.findViewById(R.id.txt_product_title)).setText(this.productTitle);
        EditText editText = (EditText) view.findViewById(R.id.edit_text_email);

        this.emailInput = editText;
        // The field starts empty each time the view is created.
        editText.setText("");
        Button button = (Button) view.findViewById(R.id.btn_continue);

        this.continueButton = button;
        button.setOnClickListener(this);
        return view.getRootView();
    }
}
