/*
 * Holds the views of one country row so the adapter can reach them without repeated lookups. Every
 * field is final and set once by the constructor, and several are typed as plain View, so callers
 * get only View methods without a cast.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.caverock.androidsvg.SVGImageView;
import com.lanvonia.vpn.client.Ui.ALinearLayout;

/** The views of one country row (item_country), looked up once by CountryAdapter. */
public final class ServerRowBinding {
    public final ALinearLayout root;
    public final View badgeView;
    public final SVGImageView flagImage;
    public final ImageView fastestIcon;
    public final View rowLayout;
    public final View signalLayout;
    public final View pingUnavailableLayout;
    public final TextView pingText;
    public final View infoView;
    public final View fastestLayout;
    public final View signalBar1;
    public final View signalBar2;
    public final View signalBar3;
    public final View signalBar4;
    public final TextView nameText;

    /**
     * Fields are assigned by argument position, not by argument name: the LinearLayout passed as
     * toggleWrapper becomes badgeView, the LottieAnimationView passed as pingProgress becomes
     * pingUnavailableLayout, and the AppCompatImageButton passed as resetButton becomes
     * fastestLayout, so callers must pass the views in exactly this order.
     */
    public ServerRowBinding(ALinearLayout root, LinearLayout toggleWrapper, SVGImageView flagView, ImageView electricView,
                            LinearLayout contentLayout, LinearLayout pingLayout, LottieAnimationView pingProgress, TextView pingText,
                            RecyclerView urlsView, AppCompatImageButton resetButton, View strength1, View strength2, View strength3,
                            View strength4, TextView nameView) {
        this.root = root;
        this.badgeView = toggleWrapper;
        this.flagImage = flagView;
        this.fastestIcon = electricView;
        this.rowLayout = contentLayout;
        this.signalLayout = pingLayout;
        this.pingUnavailableLayout = pingProgress;
        this.pingText = pingText;
        this.infoView = urlsView;
        this.fastestLayout = resetButton;
        this.signalBar1 = strength1;
        this.signalBar2 = strength2;
        this.signalBar3 = strength3;
        this.signalBar4 = strength4;
        this.nameText = nameView;
    }
}
