/*
 * Saved preference state that carries one string, savedValue, after the superclass state in a
 * Parcel. The Parcel constructor reads the string after super(), matching the order in which
 * writeToParcel() writes it last. The other constructor leaves it null.
 */
package app.cloud.graphics;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import parcel.CreatorFactory;

public final class ValueSavedState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<ValueSavedState> CREATOR =
            new CreatorFactory(6);
    public String savedValue;

    public ValueSavedState(Parcel source) {
        super(source);
        savedValue = source.readString();
    }

    public ValueSavedState(Parcelable superState) {
        super(superState);
    }

    @Override public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(savedValue);
    }
}
