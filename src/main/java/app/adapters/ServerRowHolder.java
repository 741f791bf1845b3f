/*
 * Binds a CountryAdapter's ServerItems into rows and handles row clicks. The static bind records
 * the item on the holder and shows either the Fastest Connection row for the placeholder or a
 * server row with flag, name, scaled ping and four coloured signal bars. onClick compares that
 * recorded item with the adapter's current item at the holder's position and ignores the click if
 * they differ. A valid click stores the choice in AppUtils under login-scoped keys and updates the
 * fastest group's last server id when a dispatcher supplies one. It then asks MainActivity to
 * refresh the selected country and dismisses the sheet.
 */
package app.adapters;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.TextView;

import app.binding.ServerRowBinding;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import app.dispatch.RowFlasher;
import app.model.ServerGroup;
import app.model.ServerEntry;
import app.residential.ResidentialClickHandler;
import app.sheets.CountrySelectSheet;
import app.storage.AppUtils;
import app.ui.ResultTarget;

import com.caverock.androidsvg.SVGImageView;
import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Ui.ALinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class ServerRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ServerRowBinding binding;
    /**
     * Item from the last bind, null before the first one; onClick uses it to detect a stale row.
     */
    public ServerItem boundItem;
    /**
     * Mirrors boundItem.isPlaceholder from the last bind.
     */
    public boolean isFastestEntry;
    public final CountryAdapter owner;
    public static final int TYPE_SERVER = 0;

    public ServerRowHolder(CountryAdapter countryAdapter, ServerRowBinding binding) {
        super(binding.root);
        this.owner = countryAdapter;
        this.binding = binding;
        binding.rowLayout.setOnClickListener(this);
        // The fastest layout gets its own click handler, separate from the row's onClick.
        binding.fastestLayout.setOnClickListener(new ResidentialClickHandler(2, this));
        // 8 is View.GONE and 0 is View.VISIBLE throughout; the badge and info views start hidden,
        // and bind hides them again on the placeholder row.
        binding.badgeView.setVisibility(8);
        binding.infoView.setVisibility(8);
    }

    // Shows either the "fastest connection" row or a server row with its ping and signal bars.
    public static void bind(ServerRowHolder serverRowHolder, ServerItem serverItem) {
        RowFlasher flasher = serverRowHolder.owner.rowFlasher;
        ServerRowBinding rowBinding = serverRowHolder.binding;
        ALinearLayout container = rowBinding.root;
        TextView name = rowBinding.nameText;
        View layoutFastest = rowBinding.fastestLayout;
        TextView pingVal = rowBinding.pingText;
        View layoutSignal = rowBinding.signalLayout;
        View layoutPingUnavailable = rowBinding.pingUnavailableLayout;
        flasher.track(container);
        serverRowHolder.boundItem = serverItem;
        boolean flagged = serverItem.flagged;
        serverRowHolder.isFastestEntry = serverItem.isPlaceholder;
        View rowLayout = serverRowHolder.binding.rowLayout;
        // Selection is shown through the activated state for both row kinds.
        rowLayout.setActivated(serverItem.selected);
        if (serverRowHolder.isFastestEntry) {
            // The placeholder row itself stays enabled; only the fastest layout follows the item's
            // enabled flag.
            rowLayout.setEnabled(true);
            serverRowHolder.binding.fastestIcon.setVisibility(0);
            serverRowHolder.binding.flagImage.setVisibility(8);
            name.setText("Fastest Connection");
            layoutFastest.setVisibility(0);
            ServerItem sItem = serverRowHolder.boundItem;
            // boundItem was assigned above, so this reads serverItem.enabled; a disabled fastest
            // layout is drawn at 35% alpha.
            boolean enabled = sItem != null && sItem.enabled;
            layoutFastest.setEnabled(enabled);
            layoutFastest.setAlpha(enabled ? 1.0f : 0.35f);
            serverRowHolder.binding.badgeView.setVisibility(8);
            serverRowHolder.binding.infoView.setVisibility(8);
            layoutPingUnavailable.setVisibility(8);
            pingVal.setVisibility(8);
            layoutSignal.setVisibility(8);
        } else {
            layoutFastest.setVisibility(8);
            // This call also shows the flag image and hides the fastest icon, which a previous
            // placeholder bind of this recycled holder may have left visible.
            serverRowHolder.loadFlagImage(serverItem);
            name.setText(serverItem.name);
            // Rows without a best server or with ping 0 or below are disabled. Unflagged ones show the
            // "unavailable" layout; flagged ones show all four bars red with no ping text.
            if (!serverItem.isReady()) {
                if (!flagged) {
                    rowLayout.setEnabled(false);
                    layoutPingUnavailable.setVisibility(0);
                    pingVal.setVisibility(8);
                    layoutSignal.setVisibility(8);
                } else {
                    rowLayout.setEnabled(false);
                    layoutPingUnavailable.setVisibility(8);
                    pingVal.setVisibility(8);
                    serverRowHolder.setBackgrounds(R.drawable.signal_background_red, R.drawable.signal_background_red, R.drawable.signal_background_red, R.drawable.signal_background_red);
                    layoutSignal.setVisibility(0);
                }
            } else {
                long ping = serverItem.ping;
                rowLayout.setEnabled(true);
                layoutPingUnavailable.setVisibility(8);
                // The shown number is the ping scaled by 0.75 and rounded, so a ping of 200 shows
                // 150 and a ping of 1333 shows 1000.
                pingVal.setText(String.valueOf(Math.round(ping * 0.75d)));
                pingVal.setVisibility(0);
                // Bars follow the raw ping, not the shown number: up to 500 all four bars are
                // green, up to 1000 three are cyan, up to 1500 two are yellow, and above that one
                // is orange, with unlit bars white. A ping of 600 shows 450 yet lights three cyan
                // bars. ping >= 1 always holds here because isReady requires a positive ping.
                if (ping >= 1 && ping <= 500) {
                    serverRowHolder.setBackgrounds(R.drawable.signal_background_green, R.drawable.signal_background_green, R.drawable.signal_background_green, R.drawable.signal_background_green);
                } else if (ping <= 1000) {
                    serverRowHolder.setBackgrounds(R.drawable.signal_background_cyan, R.drawable.signal_background_cyan, R.drawable.signal_background_cyan, R.drawable.signal_background_white);
                } else if (ping <= 1500) {
                    serverRowHolder.setBackgrounds(R.drawable.signal_background_yellow, R.drawable.signal_background_yellow, R.drawable.signal_background_white, R.drawable.signal_background_white);
                } else {
                    serverRowHolder.setBackgrounds(R.drawable.signal_background_orange, R.drawable.signal_background_white, R.drawable.signal_background_white, R.drawable.signal_background_white);
                }
                layoutSignal.setVisibility(0);
            }
        }
    }

    @Override
    public final void onClick(View view) {
        // This is -1 when the holder has no adapter position; the checks below drop such clicks as
        // well as positions past the end of the list.
        int position = getBindingAdapterPosition();
        CountryAdapter countryAdapter = this.owner;
        CountrySelectSheet countrySelectSheet = countryAdapter.listener;
        if (countrySelectSheet != null && position >= 0) {
            if (position < countryAdapter.getItemCount()) {
                ServerItem serverItem = (ServerItem) countryAdapter.itemAt(position);
                ServerItem serverItem2 = this.boundItem;
                // Ignores the click when the item now at this position is not the one the row
                // shows, judged by placeholder flag and key, for example after an update the row
                // has not yet been rebound for.
                if (serverItem2 == null || serverItem2.isPlaceholder != serverItem.isPlaceholder || this.boundItem.key != serverItem.key) {
                    return;
                }
                if (serverItem.isPlaceholder) {
                    AppUtils.putBoolean(AppHelpers.loginKey("residential_selected"), false);
                    // -1 is stored as the last server id for the fastest choice, where a server
                    // row stores its own id; both paths clear the residential flag and remove
                    // last_url_id.
                    AppUtils.putLong(AppHelpers.loginKey("last_server_id"), -1L);
                    AppUtils.removeList(AppHelpers.loginKey("last_url_id"));
                    MultiDispatcher dispatcher = countrySelectSheet.pendingCountries;
                    // Without a dispatcher, or when it yields no group, no group's last server id
                    // is written.
                    ServerGroup fastest = dispatcher != null ? dispatcher.selectFastestGroup() : null;
                    if (fastest != null) {
                        AppHelpers.saveGroupLastServerId(fastest, -1L);
                    }
                    ResultTarget callback = countrySelectSheet.resultTarget;
                    if (callback != null) {
                        // The callback's source is cast to MainActivity, so it must be that
                        // activity.
                        MainActivity activity = (MainActivity) callback.source;
                        activity.updateSelectedCountry();
                    }
                    // The sheet is dismissed after the activity has been told, and also when no
                    // callback is set.
                    countrySelectSheet.dismiss();
                    return;
                }
                // The same condition as isReady: a row without a best server or a positive ping does
                // nothing when clicked.
                if (serverItem.bestServerId != null) {
                    if (serverItem.ping > 0) {
                        // Not null here, since only the placeholder has no entry.
                        ServerEntry config = serverItem.server;
                        AppUtils.putBoolean(AppHelpers.loginKey("residential_selected"), false);
                        AppUtils.putLong(AppHelpers.loginKey("last_server_id"), config.id);
                        AppUtils.removeList(AppHelpers.loginKey("last_url_id"));
                        MultiDispatcher dispatcher2 = countrySelectSheet.pendingCountries;
                        ServerGroup fastestGroup = dispatcher2 != null ? dispatcher2.selectFastestGroup() : null;
                        if (fastestGroup != null) {
                            AppHelpers.saveGroupLastServerId(fastestGroup, config.id);
                        }
                        ResultTarget callback2 = countrySelectSheet.resultTarget;
                        if (callback2 != null) {
                            MainActivity activity2 = (MainActivity) callback2.source;
                            activity2.updateSelectedCountry();
                        }
                        countrySelectSheet.dismiss();
                    }
                }
            }
        }
    }

    public final void loadFlagImage(ServerItem serverItem) {
        // Looked up by country code; with no cached picture the flag image is emptied but still
        // shown.
        Picture picture = (Picture) this.owner.flagPictures.get(serverItem.country);
        this.binding.flagImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        SVGImageView flagImage = this.binding.flagImage;
        flagImage.setImageDrawable(picture != null ? new PictureDrawable(picture) : null);
        flagImage.setVisibility(0);
        this.binding.fastestIcon.setVisibility(8);
    }

    /**
     * Arguments run from the first bar to the fourth; bind passes white for unlit bars.
     */
    public final void setBackgrounds(int bar1, int bar2, int bar3, int bar4) {
        this.binding.signalBar1.setBackgroundResource(bar1);
        this.binding.signalBar2.setBackgroundResource(bar2);
        this.binding.signalBar3.setBackgroundResource(bar3);
        this.binding.signalBar4.setBackgroundResource(bar4);
    }
}
