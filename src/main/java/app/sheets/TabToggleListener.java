/*
 * Keeps CountrySelectSheet's residentialTab in step with the toggle group. Uncheck events are
 * ignored, so only the newly checked button sets the flag and reruns updateTabPanels.
 */
package app.sheets;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.lanvonia.vpn.client.R;

public final class TabToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final CountrySelectSheet fragment;

    public TabToggleListener(final CountrySelectSheet fragment) {
        this.fragment = fragment;
    }

    /** The checked tab decides which panel the sheet shows. */
    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if (isChecked) {
            fragment.residentialTab = checkedId == R.id.tab_residential;
            fragment.updateTabPanels();
        }
    }
}
