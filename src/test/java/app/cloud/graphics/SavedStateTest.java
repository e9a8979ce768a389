/*
 * Checks that both saved-state classes survive a parcel round trip. Each one is written with the
 * shared empty super state and one string, then read back through its own CREATOR. The helper
 * writes a marker int after the state, so a creator that reads too few or too many bytes fails the
 * marker check.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    /** Writes the state and a marker after it, reads both back through creator. */
    private static <T extends Parcelable> T roundTrip(Parcelable state, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            state.writeToParcel(parcel, 0);
            // The marker sits just past the state's bytes, so reading it back as 0x5EED shows that
            // createFromParcel consumed exactly what writeToParcel wrote.
            parcel.writeInt(0x5EED);
            // Rewinds to the start, because writing leaves the position at the end of the data.
            parcel.setDataPosition(0);
            T back = creator.createFromParcel(parcel);
            assertEquals(0x5EED, parcel.readInt());
            return back;
        } finally {
            // Recycling in finally hands the parcel back even when an assertion inside has thrown.
            parcel.recycle();
        }
    }

    @Test
    public void savedStatesComeBackWholeThroughTheirCreators() {
        StringSavedState text = new StringSavedState(Preference.BaseSavedState.EMPTY_STATE);
        text.savedText = "0.2 0.4 0.8 1";
        StringSavedState textBack = roundTrip(text, StringSavedState.CREATOR);
        assertEquals("0.2 0.4 0.8 1", textBack.savedText);
        // assertSame expects the very EMPTY_STATE instance back, not an equal copy.
        assertSame(Preference.BaseSavedState.EMPTY_STATE, textBack.getSuperState());

        ValueSavedState value = new ValueSavedState(Preference.BaseSavedState.EMPTY_STATE);
        value.savedValue = "300";
        ValueSavedState valueBack = roundTrip(value, ValueSavedState.CREATOR);
        assertEquals("300", valueBack.savedValue);
        assertSame(Preference.BaseSavedState.EMPTY_STATE, valueBack.getSuperState());
    }
}
