/*
 * Reacts to preference changes by asking the settings screen for a runtime permission when an
 * option that needs one is switched on: coarse location for pref_usetimeofday, SMS reading for
 * pref_smsballoons.
 */
package app.cloud.graphics;

import android.Manifest;
import android.content.SharedPreferences;

import valrarix.clouds.WallpaperSettings;

public final class SettingsPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final WallpaperSettings settings;
    public SettingsPrefListener (WallpaperSettings _settings)
    {
        settings = _settings;
    }

    @Override
    public final void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
    {
        // Only a switch to true triggers a request; switching off, or a key absent from the file,
        // reads false and does nothing.
        if (key.equals("pref_usetimeofday") && sharedPreferences.getBoolean(key, false))
            settings.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        else if (key.equals("pref_smsballoons") && sharedPreferences.getBoolean(key, false))
            settings.requestPermission(Manifest.permission.READ_SMS);
    }
}
