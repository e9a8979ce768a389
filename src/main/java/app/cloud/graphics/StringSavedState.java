/*
 * Saved preference state that carries one string, savedText, after the superclass state in a
 * Parcel. The Parcel constructor reads the string after super(), matching the order in which
 * writeToParcel() writes it last. The other constructor leaves it null.
 */
package app.cloud.graphics;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import parcel.CreatorFactory;

public final class StringSavedState extends Preference.BaseSavedState {
    public static final Parcelable.Creator<StringSavedState> CREATOR =
            new CreatorFactory(5);
    public String savedText;

    public StringSavedState(Parcel source) {
        super(source);
        savedText = source.readString();
    }

    public StringSavedState(Parcelable superState) {
        super(superState);
    }

    @Override public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(savedText);
    }
}
