/*
 * A relative layout whose requestTransparentRegion does nothing, so transparent region requests
 * from its children never travel up to its parents.
 */
package app.cloud.graphics;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public final class TransparentLayout extends RelativeLayout
{
    public TransparentLayout (Context context)
    {
        super(context);
    }

    @Override
    public final void requestTransparentRegion (View child)
    {
        // Transparent region requests are ignored
    }
}
