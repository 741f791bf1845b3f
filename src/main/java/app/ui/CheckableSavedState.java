/*
 * Saved view state that appends a checked flag after the parent's state. The flag is written as
 * int 1 or 0 and read back in that order by the parcel constructor.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import creators.SavedStateCreator;

import savedstate.ParcelableState;

public final class CheckableSavedState extends ParcelableState {
    public static final Parcelable.Creator<app.ui.CheckableSavedState> CREATOR;
    public boolean checked;

    static {
        CREATOR = new SavedStateCreator(9);
    }

    public CheckableSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public CheckableSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        if (loader == null) {
            Class<app.ui.CheckableSavedState> cls = app.ui.CheckableSavedState.class;
            cls.getClassLoader();
        }
        // This must follow super so the parent's fields are consumed first; any value other than 1
        // reads as false.
        this.checked = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.checked ? 1 : 0);
    }
}
