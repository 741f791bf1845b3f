package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.lanvonia.vpn.client.R;

import app.sheets.PurchaseSheet;
import shop.ProductInfo;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

import v1.d1_2;
import v1.j0_2;

/**
 * `products`, `productDetailsList` and `purchases` must all be set before binding, since none are
 * null-checked here.
 */
public final class ProductAdapter extends j0_2 {
	public List products;
	public AbstractCollection productDetailsList;
	public List purchases;
	public PurchaseSheet presenter;

	@Override
	public final int b() {
		return products.size();
	}

	@Override
	public final void f(d1_2 holder, int position) {
		ProductViewHolder pvh = (ProductViewHolder) holder;
		ProductInfo pi = (ProductInfo) products.get(position);

		com.android.billingclient.api.f_2 pd = null;
		// Matches the product id case-insensitively, and the first match wins. With no match, `pd`
		// stays null and a click shows the country toast.
		for (com.android.billingclient.api.f_2 details : (List<com.android.billingclient.api.f_2>) productDetailsList) {
			if (details.c.equalsIgnoreCase(pi.productId)) {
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
			// Only purchases holding exactly one product are matched to a row.
			if (p.a().size() == 1 && ((String) p.a().get(0)).equalsIgnoreCase(pi.productId)) {
				purchase = p;
				break;
			}
		} while (true);

		TextView txtProductPrice = pvh.txtProductPrice;
		// The buy button doubles as the purchase-status label.
		TextView txtPurchaseStatus = pvh.buyButton;
		TextView txtDiscount = pvh.txtDiscount;
		pvh.productDetails = pd;
		pvh.purchase = purchase;

		pvh.txtProductTitle.setText(pi.title);
		// The price comes from store details first, then "$" plus `pi.price` (e.g. "$4.99"), else
		// "Unavailable". A discount of 20 shows "20% off", and none is shown when unavailable.
		if (pd != null && pd.a() != null) {
			txtProductPrice.setText(pd.a().a);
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
			if (purchase.b() == 1) {
				txtPurchaseStatus.setText("CONTINUE");
			} else if (purchase.b() == 2) {
				txtPurchaseStatus.setText("PENDING");
			} else {
				// States other than 1 and 2 clear `pvh.purchase`, so a click starts a fresh
				// purchase.
				pvh.purchase = null;
				txtPurchaseStatus.setText("BUY");
			}
		} else {
			txtPurchaseStatus.setText("BUY");
		}

	}

	@Override
	public final d1_2 h(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.item_product, parent, false);
		return new ProductViewHolder(this, view);
	}
}
