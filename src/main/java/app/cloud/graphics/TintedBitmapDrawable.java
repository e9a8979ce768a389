package app.cloud.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that draws a bitmap tinted with the colour given to setColorFilter(int, Mode),
 * by copying it onto a mask layer and colouring that layer with SRC_ATOP.
 */
public final class TintedBitmapDrawable extends Drawable {
	
	// Fields:
	
	/** The tinted copy that is drawn onto the target canvas */ 
	public Bitmap mask;
	public Bitmap icon;
	public Canvas maskCanvas;
	public int tintColor;
	
	// Methods:

	@Override public final void setColorFilter(ColorFilter cf) {
		// Disregard colorfilters
	} 
	/** Stores the tint colour used by the next draw */
	@Override public final void setColorFilter(int tint, PorterDuff.Mode tintMode) {
		tintColor = tint;
	}


	@Override public final void draw(Canvas canvas) {
		
		Rect bounds = getBounds();
		
		// Centres the icon horizontally, and vertically on a point three quarters down the bounds.
		float left = (bounds.width() - icon.getWidth()) / 2f;
		float containerHeight = bounds.height() * 0.75f;
		float top =  containerHeight - (icon.getHeight() / 2f);
 
		// Clear
		maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Copy bitmap contents onto the mask layer
		maskCanvas.drawBitmap(icon, 0, 0, null);
		// Colorize
		maskCanvas.drawColor(tintColor, PorterDuff.Mode.SRC_ATOP);
		// Draw onto final painter canvas
		canvas.drawBitmap(mask, left, top, null);
	}

	/**
	 * Always translucent, since the tinted icon keeps its transparent areas.
	 */
	@Override public final int getOpacity() { 
		return PixelFormat.TRANSLUCENT; 
	}

	@Override public final void setAlpha(int alpha) {
		// Unused.
	}

}
