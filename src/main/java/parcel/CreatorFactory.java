/*
 * Turns a Parcel back into a saved state, or makes an empty array of them, with kind choosing the
 * class for both calls.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.cloud.graphics.StringSavedState;
import app.cloud.graphics.ValueSavedState;

/** The Parcelable.Creator of the preference saved states: kind 5 StringSavedState, 6 ValueSavedState. */
public final class CreatorFactory implements Parcelable.Creator {
    public final int kind;

    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // Any kind other than 5 gives a ValueSavedState, not only kind 6.
        return kind == 5 ? new StringSavedState(source) : new ValueSavedState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return kind == 5 ? new StringSavedState[size] : new ValueSavedState[size];
    }
}
