/*
 * Restores the five light colour preferences to their default strings from resources when the
 * attached preference is clicked, writing them through that preference's shared preferences in one
 * edit.
 */
package app.wallpaper.sky;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;

import valrarix.clouds.R;
import valrarix.clouds.WallpaperSettings;

public final class ColorResetListener implements Preference.OnPreferenceClickListener {
    public final WallpaperSettings wallpaperSettings;
    
    public ColorResetListener(final WallpaperSettings wallpaperSettings) {
        this.wallpaperSettings = wallpaperSettings;
    }
    
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final Resources resources = this.wallpaperSettings.getResources();
        final SharedPreferences.Editor edit = preference.getSharedPreferences().edit();
        edit.putString("pref_lightcolor1", resources.getString(R.string.default_lightcolor1));
        edit.putString("pref_lightcolor2", resources.getString(R.string.default_lightcolor2));
        edit.putString("pref_lightcolor3", resources.getString(R.string.default_lightcolor3));
        edit.putString("pref_lightcolor4", resources.getString(R.string.default_lightcolor4));
        edit.putString("pref_lightcolor_no_tod", resources.getString(R.string.default_lightcolor_no_tod));
        // commit writes synchronously, so the defaults are stored before the click returns;
        // returning true marks the click as handled.
        edit.commit();
        return true;
    }
}
