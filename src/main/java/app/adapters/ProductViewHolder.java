/*
 * Holds one product row and handles its buy button. At bind time ProductAdapter stores the matched
 * Purchase and ProductDetails on the holder. onClick picks the action from them and hands the work
 * to the adapter's PurchaseSheet.
 */
package app.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import app.dispatch2.Dispatcher;
import app.sheets.PurchaseEmailSheet;
import app.sheets.PurchaseSheet;
import app.requests.ClockSource;
import app.config.ConfigStore;
import tasks.TaggedAction;

import androidx.recyclerview.widget.RecyclerView;

public final class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public final ProductAdapter adapter;
	public final TextView txtProductTitle;
	public final TextView txtProductPrice;
	public final TextView txtDiscount;
	public final Button buyButton;
	public Purchase purchase;
	public ProductDetails productDetails;

	public ProductViewHolder(ProductAdapter adapter, View itemView) {
		super(itemView);
		this.adapter = adapter;
		txtProductTitle = itemView.findViewById(R.id.txt_product_title);
		txtProductPrice = itemView.findViewById(R.id.txt_product_price);
		txtDiscount = itemView.findViewById(R.id.txt_product_price_discount);
		buyButton = itemView.findViewById(R.id.btn_buy);
		buyButton.setOnClickListener(this);
	}

	@Override
	public final void onClick(View view) {
		PurchaseSheet presenter = adapter.presenter;
		if (purchase != null) {
			// Only a completed purchase (state 1) continues; a click on a pending one does
			// nothing.
			if (purchase.getPurchaseState() != 1) {
				return;
			}

			ProductDetails productDetails = this.productDetails;
			Purchase purchase = this.purchase;
			presenter.getClass();
			App.logKillSwitch("on select pending purchase");
			presenter.showLoading();
			// Shows loading, then queues the continue action in a Dispatcher on ConfigStore's
			// isPurchaseReady call.
			TaggedAction pendingAction = new TaggedAction(presenter, productDetails, purchase, 17, false);
			ConfigStore.getInstance().isPurchaseReady().enqueue(new Dispatcher(14, pendingAction));
		} else {
			ProductDetails productDetails = this.productDetails;
			// Without store details the product cannot be bought here, so only a long toast is
			// shown.
			if (productDetails == null) {
				Toast.makeText(view.getContext(), "In app purchases are not available in your country", 1).show();
			} else if (presenter.isExtend) {
				String email = presenter.email;
				presenter.showLoading();
				TaggedAction extendAction = new TaggedAction(presenter, productDetails, email, 16, false);
				ConfigStore.getInstance().isPurchaseReady().enqueue(new Dispatcher(14, extendAction));
			} else {
				// The tag lookup keeps a second tap from opening another email sheet on top.
				if (presenter.activity.getSupportFragmentManager().findFragmentByTag("email_dialog_fragment") == null) {
					(new PurchaseEmailSheet(productDetails.getName(), new ClockSource(presenter, productDetails, 17, false))).show(presenter.activity.getSupportFragmentManager(), "email_dialog_fragment");
				}
			}
		}

	}
}
