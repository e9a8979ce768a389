/*
 * Checks how TintedBitmapDrawable draws. It repaints its mask bitmap from the icon and the tint
 * colour, then draws that mask onto the target canvas. A recording canvas stands in for both
 * canvases, so the test compares the order of the drawing calls and their positions instead of
 * pixels.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintedBitmapDrawableTest {
    /** Records what is drawn on it, so no pixel support of the host is needed. */
    static final class RecordingCanvas extends Canvas {
        final List<String> calls = new ArrayList<>();
        /**
         * Keeping the icon lets drawBitmap tell the icon from any other bitmap by identity.
         */
        final Bitmap icon;

        RecordingCanvas(Bitmap bitmap, Bitmap icon) {
            super(bitmap);
            this.icon = icon;
        }

        @Override public void drawColor(int color, PorterDuff.Mode mode) {
            // %08x prints the ARGB int in full: Color.BLUE becomes ff0000ff, and a fully
            // transparent clear becomes 00000000.
            calls.add(String.format("colour %08x %s", color, mode));
        }

        @Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            calls.add((bitmap == icon ? "icon" : "mask") + " at " + left + "," + top);
        }
    }

    @Test
    public void drawsTheIconInTheTintColourOnItsMask() {
        TintedBitmapDrawable drawable = new TintedBitmapDrawable();
        drawable.icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.mask = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RecordingCanvas mask = new RecordingCanvas(drawable.mask, drawable.icon);
        // Putting the recording canvas in maskCanvas routes the drawable's mask repaint through
        // it.
        drawable.maskCanvas = mask;
        drawable.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
        drawable.setBounds(0, 0, 20, 20);
        RecordingCanvas target = new RecordingCanvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), drawable.icon);

        // The 4×4 mask is placed around the point (10, 15) of the 20×20 bounds, so its left is 10
        // − 2 = 8 and its top is 15 − 2 = 13.
        drawable.draw(target);

        // The mask is cleared, then gets the icon at its origin, then is filled with the tint in
        // SRC_ATOP mode, which colours only where the icon left alpha.
        assertEquals(List.of("colour 00000000 CLEAR", "icon at 0.0,0.0", "colour ff0000ff SRC_ATOP"), mask.calls);
        // centred across, and on the point three quarters down
        assertEquals(List.of("mask at 8.0,13.0"), target.calls);
    }
}
