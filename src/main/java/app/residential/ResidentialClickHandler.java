/*
 * One click listener class shared by several views, where kind decides both the target's type and
 * the action. Kind 0 is the check-again button: it starts the card's rotation and runs the
 * controller's refreshTask. Kind 1 runs an ActionTask. Kind 2 runs a CountryAdapter's
 * serverListener for the fastest-server row. Any other kind passes the clicked LocationAdapter
 * row's server to the adapter's callbacks.
 */
package app.residential;

import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CountryAdapter;
import app.adapters.LocationAdapter;
import app.adapters.LocationItem;
import app.adapters.LocationViewHolder;
import app.adapters.ServerRowHolder;
import app.probe.CountryRefresher;
import app.sheets.ActionTask;

public final class ResidentialClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ResidentialClickHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ResidentialLocationsController residentialLocationsController = (ResidentialLocationsController) this.target;
                View viewCheckAgainButton = residentialLocationsController.checkAgainButton;
                // render() decides whether the button is enabled, so a refresh only starts when
                // render allowed it. A null refreshTask means the click is ignored, and the
                // rotation does not start either.
                if (viewCheckAgainButton.isEnabled() && residentialLocationsController.refreshTask != null) {
                    residentialLocationsController.card.startRotation(viewCheckAgainButton);
                    residentialLocationsController.refreshTask.run();
                    break;
                }
                break;
            case 1:
                ((ActionTask) this.target).run();
                break;
            case 2:
                ServerRowHolder serverRowHolder = (ServerRowHolder) this.target;
                CountryAdapter countryAdapter = serverRowHolder.owner;
                // All three conditions must hold. A click on any other row, or one made while
                // CountryRefresher refuses a refresh, does nothing.
                if (serverRowHolder.isFastestEntry && countryAdapter.serverListener != null && CountryRefresher.INSTANCE.canRefresh()) {
                    countryAdapter.serverListener.run();
                    break;
                }
                break;
            default:
                LocationViewHolder locationViewHolder = (LocationViewHolder) this.target;
                LocationAdapter locationAdapter = locationViewHolder.adapter;
                int position = locationViewHolder.getBindingAdapterPosition();
                // NO_POSITION means the holder is not bound to a current item, for example during
                // a layout change or after a removal. Such a click is dropped rather than indexing
                // the list with -1.
                if (position != RecyclerView.NO_POSITION) {
                    LocationItem locationItem = (LocationItem) locationAdapter.getCurrentList().get(position);
                    // The haptic tick is given only when choosing a row that is not already
                    // selected. The callback still fires on a re-tap.
                    if (!locationItem.selected) {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    }
                    locationAdapter.callbacks.accept(locationItem.server);
                    break;
                }
                break;
        }
    }
}
