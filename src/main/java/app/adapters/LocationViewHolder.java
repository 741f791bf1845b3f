/*
 * Holds the views of one location row, looked up once from the inflated layout. The adapter sets
 * item while binding and clears it on recycle. The click handler and accessibility delegate
 * receive the holder itself, so they act on whichever item is bound when the event arrives.
 */
package app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.vpn.client.R;

import accessibility.ItemAccessibilityDelegate;
import app.residential.ResidentialClickHandler;

import androidx.core.view.ViewCompat;

import androidx.recyclerview.widget.RecyclerView;

public final class LocationViewHolder extends RecyclerView.ViewHolder {
	public final LocationAdapter adapter;
	public final TextView flagView;
	public final TextView countryView;
	public final TextView detailView;
	public final TextView networkView;
	public final TextView pingView;
	public final ImageView selectionView;
	public final ImageView signalView;
	public final TextView fastestView;
	/**
	 * Null before the first bind and after recycling.
	 */
	public LocationItem item;

	public LocationViewHolder(LocationAdapter adapter, View view) {
		super(view);
		this.adapter = adapter;
		flagView = view.findViewById(R.id.residential_flag);
		countryView = view.findViewById(R.id.residential_country);
		detailView = view.findViewById(R.id.residential_location_detail);
		networkView = view.findViewById(R.id.residential_network);
		pingView = view.findViewById(R.id.residential_ping);
		selectionView = view.findViewById(R.id.residential_selection);
		signalView = view.findViewById(R.id.residential_signal);
		fastestView = view.findViewById(R.id.residential_fastest);
		ViewCompat.setAccessibilityDelegate(view, new ItemAccessibilityDelegate(4, this));
		view.setOnClickListener(new ResidentialClickHandler(3, this));
	}
}
