/*
 * Removes its preview dialog from the settings' dialogs collection once that dialog is dismissed;
 * the identity check ignores dismissals of any other dialog that shares this listener.
 */
package app.cloud.graphics;

import android.content.DialogInterface;

import valrarix.clouds.WallpaperSettings;

public final class DismissListener implements DialogInterface.OnDismissListener
{
    public final WallpaperSettings settings;
    public final PreviewDialog target;

    public DismissListener (WallpaperSettings _settings, PreviewDialog _target)
    {
        settings = _settings;
        target = _target;
    }

    @Override
    public final void onDismiss (DialogInterface dialog)
    {
        if (dialog == target)
        {
            settings.dialogs.remove(target);
        }
    }
}
