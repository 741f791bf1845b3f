package app.sheets;

/**
 * Added to the service tab group; it holds only the owning sheet.
 */
public final class TabToggleListener {
    public final CountrySelectSheet fragment;

    public TabToggleListener(final CountrySelectSheet fragment) {
        this.fragment = fragment;
    }
}
