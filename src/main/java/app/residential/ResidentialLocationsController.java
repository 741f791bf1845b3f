/*
 * Drives the residential-locations panel: a traffic card with a circular gauge, a check-again
 * button, an empty-state message, a use-VPN button and a list of selectable locations. All panel
 * state lives in the fields (model, hasLocations, loading, limited, checkAgain and selectedId),
 * and render() recomputes every view from them, so callers change a field and then call render().
 * updateLocations swaps in a new TrafficQuota and drops a selection that no longer exists. select
 * checks a chosen location before storing it and notifying onSelect. Row changes are handed to the
 * LocationAdapter and published on the main thread after a short delay.
 */
package app.residential;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import accessibility.LocationsAccessibilityDelegate;

import app.adapters.LocationAdapter;
import app.adapters.LocationItem;
import app.adapters.DeferredTask;
import app.sheets.ActionTask;
import app.sheets.ResultConsumer;

import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Ui.ResidentialTrafficCard;

import logging.StateChecks;
import format.TrafficFormat;
import network.RecheckTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResidentialLocationsController {
    public final LocationAdapter adapter;
    public final ResidentialTrafficCard card;
    public final View checkAgainButton;
    /**
     * checkAgain works together with hasLocations, loading and the model to decide in render()
     * whether the check-again button is enabled.
     */
    public boolean checkAgain;
    public boolean hasLocations;
    public boolean limited;
    public boolean loading;
    /**
     * This starts as TrafficQuota.unknownQuota(), so render() can run from the constructor before
     * any data arrives.
     */
    public TrafficQuota model;
    public final ActionTask onUseVpn;
    public ResultConsumer onSelect;
    public final RecyclerView locationsList;
    public RecheckTask refreshTask;
    public final View root;
    /**
     * The id of the chosen location, or null. updateLocations clears it when the new list no
     * longer holds that id.
     */
    public String selectedId;

    public ResidentialLocationsController(View view, ActionTask actionTask, ActionTask actionTask2) {
        TrafficQuota trafficQuotaUnknownQuota = TrafficQuota.unknownQuota();
        this.model = trafficQuotaUnknownQuota;
        this.root = view;
        this.onUseVpn = actionTask2;
        this.card = (ResidentialTrafficCard) view.findViewById(R.id.residential_traffic_card);
        View viewFindViewById = view.findViewById(R.id.residential_check_again);
        this.checkAgainButton = viewFindViewById;
        // Until refreshTask is assigned, clicks on this button do nothing.
        viewFindViewById.setOnClickListener(new ResidentialClickHandler(0, this));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.residential_locations);
        this.locationsList = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // With no item animator, row changes appear at once instead of being animated.
        recyclerView.setItemAnimator(null);
        recyclerView.setAccessibilityDelegateCompat(new LocationsAccessibilityDelegate(this, recyclerView, 1));
        ResultConsumer resultConsumer = new ResultConsumer(1, this);
        LocationAdapter locationAdapter = new LocationAdapter(resultConsumer);
        this.adapter = locationAdapter;
        recyclerView.setAdapter(locationAdapter);
        // The use-VPN button runs the first ActionTask. The second one, onUseVpn, is run after
        // every updateLocations instead.
        view.findViewById(R.id.residential_use_vpn).setOnClickListener(new ResidentialClickHandler(1, actionTask));
        // The first render shows the unknown-quota state before any data arrives.
        render();
    }

    public final void render() {
        // z allows the list area to show content only when locations are present or loading, and
        // the quota is known.
        boolean z = (this.hasLocations || this.loading) && this.model.isKnown();
        // Status 3 switches the empty area to the limit title and body and shows the use-VPN
        // button.
        boolean z2 = this.model.status == 3;
        if (this.model.total > 0) {
            this.root.getContext().getString(R.string.residential_traffic_left, TrafficFormat.leftText(this.model));
        } else {
            TrafficQuota trafficQuota = this.model;
            TrafficFormat.leftText(trafficQuota);
        }
        if (this.model.total < 0) {
            this.root.getContext().getString(R.string.residential_quota_pending);
        } else if (this.model.hasNoTotal()) {
            this.root.getContext().getString(R.string.residential_used_unlimited, this.model.formatUsed());
        } else {
            String[] strArrFormatAmounts = this.model.formatAmounts();
            this.root.getContext().getString(R.string.residential_used_traffic, strArrFormatAmounts[0], strArrFormatAmounts[1], strArrFormatAmounts[2]);
        }
        if (this.model.total > 0) {
            TrafficQuota trafficQuota1 = this.model;
            long j1 = trafficQuota1.total;
            this.root.getContext().getString(R.string.residential_traffic_left_percent, Integer.valueOf(j1 <= 0 ? 0 : (int) ((trafficQuota1.remaining() * 100.0d) / j1)));
        }
        TrafficQuota trafficQuota2 = this.model;
        ResidentialTrafficCard residentialTrafficCard = this.card;
        TextView textView = residentialTrafficCard.titleView;
        long j2 = trafficQuota2.total;
        long j3 = trafficQuota2.total;
        // This is the fraction of the quota remaining, capped at 1, and 0 when there is no
        // positive total. For example, total 1000 with 120 remaining gives 0.12.
        double dMin = j2 > 0 ? Math.min(1.0d, (double) trafficQuota2.remaining() / j3) : 0.0d;
        // i2 is 1 only for a positive total. It decides whether " left" is appended and whether
        // the low-quota colours can apply.
        int i2 = j3 > 0 ? 1 : 0;
        // The title colour has three levels: one for nothing left, one for 15% or less, and a
        // default that also covers a non-positive total. With 0.12 remaining the 15% colour is
        // used; with 0.0 the nothing-left colour is used.
        int i3 = i2 != 0 ? dMin == 0.0d ? -1090198 : dMin <= 0.15d ? -290244 : -723201 : -723201;
        // The arc uses the low colour for any positive-total fraction of 15% or less, including
        // zero, and the normal colour otherwise.
        int i4 = (i2 == 0 || dMin > 0.15d) ? -867011 : -290244;
        String strT = TrafficFormat.leftText(trafficQuota2);
        SpannableString spannableString = new SpannableString(strT.concat(i2 != 0 ? " left" : ""));
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, strT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (i2 != 0) {
            // Adding 1 skips the space, so the three spans cover only the word "left". For a
            // 6-character amount the string has 11 characters and the spans run from 7 to 11.
            int length = strT.length() + 1;
            spannableString.setSpan(new RelativeSizeSpan(0.7f), length, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(-5655588), length, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TypefaceSpan("sans-serif-medium"), length, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setTextColor(i3);
        textView.setText(spannableString);
        residentialTrafficCard.subtitleView.setText(TrafficFormat.usageText(trafficQuota2));
        // The spoken description joins the same texts and turns " / " into " of ", so usage
        // written as "a / b" is read as "a of b".
        residentialTrafficCard.setContentDescription(TrafficFormat.leftText(trafficQuota2) + (j3 > 0 ? " left" : "") + ", " + TrafficFormat.usageText(trafficQuota2).replace(" / ", " of "));
        TrafficGaugeView trafficGaugeView = residentialTrafficCard.trafficIcon;
        // The label colour changes only when the total is positive and the fraction is exactly
        // zero.
        int i5 = (i2 == 0 || dMin != 0.0d) ? -723201 : -1090198;
        String strQ = TrafficFormat.percentText(trafficQuota2);
        String str = "Traffic not available yet";
        // A negative total keeps the "not available" description. Zero or more gives either the
        // unlimited text or a percentage.
        if (j3 >= 0) {
            if (trafficQuota2.hasNoTotal()) {
                str = "Unlimited traffic";
            } else {
                String strQ2 = TrafficFormat.percentText(trafficQuota2);
                if (strQ2.equals("<1%")) {
                    str = "Less than 1 percent of traffic left";
                } else {
                    // The trailing percent sign is dropped and spelled out, so "42%" becomes "42
                    // percent of traffic left". "<1%" is handled on its own because stripping it
                    // would leave "<1".
                    str = strQ2.substring(0, strQ2.length() - 1) + " percent of traffic left";
                }
            }
        }
        trafficGaugeView.fraction = dMin;
        trafficGaugeView.arcColor = i4;
        trafficGaugeView.textColor = i5;
        trafficGaugeView.label = strQ;
        trafficGaugeView.setContentDescription(str);
        // The fields are assigned directly, so invalidate() is what makes onDraw redraw with them.
        trafficGaugeView.invalidate();
        // Check-again is enabled only when locations exist, nothing is loading, the quota is known
        // with a non-empty list, and checkAgain is set.
        boolean z3 = this.hasLocations && !this.loading && this.model.isKnown() && !this.model.locations.isEmpty() && this.checkAgain;
        this.checkAgainButton.setEnabled(z3);
        // A disabled button stays visible but is dimmed to 35% opacity.
        this.checkAgainButton.setAlpha(z3 ? 1.0f : 0.35f);
        // The empty state is hidden only when the list will show rows, and the list's visibility
        // below is its exact complement. The title and body pick, in priority order: the limit
        // message for status 3, no locations when z holds, loading when limited, and otherwise
        // coming soon.
        this.root.findViewById(R.id.residential_empty).setVisibility(z && !this.model.locations.isEmpty() ? 8 : 0);
        ((TextView) this.root.findViewById(R.id.residential_empty_title)).setText(this.root.getContext().getString(z2 ? R.string.residential_limit_title : z ? R.string.residential_no_locations : this.limited ? R.string.residential_loading : R.string.residential_coming_soon));
        ((TextView) this.root.findViewById(R.id.residential_empty_body)).setText(this.root.getContext().getString(z2 ? R.string.residential_limit_body : z ? R.string.residential_no_locations_body : this.limited ? R.string.residential_loading_body : R.string.residential_coming_soon_body));
        this.root.findViewById(R.id.residential_use_vpn).setVisibility(z2 ? 0 : 8);
        this.locationsList.setVisibility((!z || this.model.locations.isEmpty()) ? 8 : 0);
        // When z is false the adapter receives an empty list, which clears any shown rows.
        List list = z ? this.model.locations : Collections.EMPTY_LIST;
        String selected = this.selectedId;
        TrafficQuota trafficQuota3 = this.model;
        long expiresAt = trafficQuota3.expiresAt;
        Set flags = trafficQuota3.flags;
        LocationAdapter locationAdapter = this.adapter;
        DeferredTask publishTask = locationAdapter.refreshTask;
        Handler handler = locationAdapter.handler;
        // The snapshot is the adapter's currently shown state. Its entries and generation are
        // compared against the incoming data.
        ServerListState snapshot = (ServerListState) locationAdapter.differ.current;
        // Rows may only be published from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            HashSet shownIds = new HashSet<>();
            for (LocationItem locationItem : (List<LocationItem>) snapshot.entries) {
                shownIds.add(locationItem.server.id);
            }
            HashSet newIds = new HashSet<>();
            for (VpnLocation vpnLocation : (List<VpnLocation>) list) {
                newIds.add(vpnLocation.id);
            }
            // Per-row state, pending keys and a queued animation are reset only when expiresAt
            // differs from the shown generation or the set of ids changes. For example, ids {a,b}
            // becoming {b,a} keeps them, while {a,b} becoming {a,c} clears them.
            if (expiresAt != snapshot.generation || !shownIds.equals(newIds)) {
                locationAdapter.stateHelper.clear();
                locationAdapter.pendingKeys.clear();
                View attachedView = locationAdapter.recyclerView;
                if (attachedView != null) {
                    attachedView.removeCallbacks(locationAdapter.animateTask);
                }
            }
            // New collections are built from the list and flags, so later changes to the model's
            // own collections do not reach the adapter.
            locationAdapter.items = new ArrayList<>(list);
            locationAdapter.selectedKey = selected;
            locationAdapter.selectedId = expiresAt;
            locationAdapter.availableKeys = new HashSet<>(flags);
            handler.removeCallbacks(publishTask);
            // Removing before posting merges several renders within 16 ms into one publish that
            // uses the latest values.
            handler.postDelayed(publishTask, 16L);
            return;
        }
        // Off the main thread, nothing is handed to the adapter and the call is only logged.
        StateChecks.logMessage("Residential rows must publish on main");
    }

    public static void select(ResidentialLocationsController controller, VpnLocation vpnLocation) {
        // Selections are ignored until locations exist and the quota is known.
        if (controller.hasLocations && controller.model.isKnown()) {
            // A location whose id is not in the current model is rejected, without changing the
            // selection or notifying onSelect.
            if (controller.model.locations.stream().noneMatch(new PredicateFilter(1, vpnLocation))) {
                return;
            }
            // The selection is stored and rendered before onSelect runs, so the listener sees it
            // already reflected in the views.
            controller.selectedId = vpnLocation.id;
            controller.render();
            ResultConsumer resultConsumer = controller.onSelect;
            if (resultConsumer != null) {
                resultConsumer.accept(vpnLocation);
            }
        }
    }

    public final void updateLocations(TrafficQuota trafficQuota) {
        this.model = trafficQuota;
        // selectedId is kept only if the new list still holds that id. For example, selected "x"
        // with new ids {y,z} becomes null.
        if (trafficQuota.locations.stream().noneMatch(new PredicateFilter(0, this))) {
            this.selectedId = null;
        }
        render();
        // onUseVpn runs after every update, once the views are rendered.
        this.onUseVpn.run();
    }
}
