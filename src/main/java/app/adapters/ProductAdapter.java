/*
 * Binds product rows for the purchase sheet. Each Product is matched by id, ignoring case, to a
 * ProductDetails and to a Purchase whose only product is that id. The row then shows title, price,
 * discount and a button label. products, productDetailsList, purchases and presenter are assigned
 * from outside and must be set before binding.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.R;

import app.sheets.PurchaseSheet;
import app.models.Product;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

public final class ProductAdapter extends RecyclerView.Adapter {
	public List products;
	public AbstractCollection productDetailsList;
	public List purchases;
	public PurchaseSheet presenter;

	@Override
	public final int getItemCount() {
		return products.size();
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ProductViewHolder pvh = (ProductViewHolder) holder;
		Product pi = (Product) products.get(position);

		ProductDetails pd = null;
		for (ProductDetails details : (List<ProductDetails>) productDetailsList) {
			if (details.getProductId().equalsIgnoreCase(pi.productId)) {
				pd = details;
				break;
			}
		}
		Purchase purchase = null;
		Iterator it = purchases.iterator();
		do {
			if (!it.hasNext()) {
				break;
			}
			Purchase p = (Purchase) it.next();
			// Purchases covering more than one product are never matched.
			if (p.getProducts().size() == 1 && ((String) p.getProducts().get(0)).equalsIgnoreCase(pi.productId)) {
				purchase = p;
				break;
			}
		} while (true);

		TextView txtProductPrice = pvh.txtProductPrice;
		TextView txtPurchaseStatus = pvh.buyButton;
		TextView txtDiscount = pvh.txtDiscount;
		pvh.productDetails = pd;
		pvh.purchase = purchase;

		pvh.txtProductTitle.setText(pi.title);
		// Price comes from the formatted one-time offer, else from pi.price with a dollar sign,
		// else "Unavailable". A discount of 20 shows "20% off"; 0 or less hides it (0 is
		// View.VISIBLE, 8 is View.GONE).
		if (pd != null && pd.getOneTimePurchaseOfferDetails() != null) {
			txtProductPrice.setText(pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
			if (pi.discount > 0) {
				txtDiscount.setText(pi.discount + "% off");
				txtDiscount.setVisibility(0);
			} else {
				txtDiscount.setVisibility(8);
			}
		} else if (pi.price.length() > 0) {
			txtProductPrice.setText("$" + pi.price);
			if (pi.discount > 0) {
				txtDiscount.setText(pi.discount + "% off");
				txtDiscount.setVisibility(0);
			} else {
				txtDiscount.setVisibility(8);
			}
		} else {
			txtDiscount.setVisibility(8);
			txtProductPrice.setText("Unavailable");
		}

		if (purchase != null) {
			// In the Billing Library, state 1 is PURCHASED and 2 is PENDING; any other state
			// clears pvh.purchase, so a click takes the buy path.
			if (purchase.getPurchaseState() == 1) {
				txtPurchaseStatus.setText("CONTINUE");
			} else if (purchase.getPurchaseState() == 2) {
				txtPurchaseStatus.setText("PENDING");
			} else {
				pvh.purchase = null;
				txtPurchaseStatus.setText("BUY");
			}
		} else {
			txtPurchaseStatus.setText("BUY");
		}

	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.item_product, parent, false);
		return new ProductViewHolder(this, view);
	}
}
