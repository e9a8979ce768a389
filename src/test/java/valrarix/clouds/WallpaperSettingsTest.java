/*
 * Drives the WallpaperSettings screen through Robolectric. It checks that every listed preference
 * has a title, that the default-colours entry writes the default light colours, and that time of
 * day switches which colour entries are enabled. It also checks that turning time of day or SMS
 * balloons on asks for permission while turning them off does not, that a destroyed screen stops
 * following preference changes, and that a picked image is stored and logged. open, click and pref
 * are shared with the sound preview test.
 */
package valrarix.clouds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    /**
     * Every key the screen is expected to list with a title.
     */
    static final String[] KEYS = {"pref_usetimeofday", "pref_use_tod_lights", "pref_lightcolor1", "pref_lightcolor2",
        "pref_lightcolor3", "pref_lightcolor4", "pref_lightcolor_no_tod", "pref_defaultcolors", "pref_ufo",
        "pref_ufobattery", "pref_touchscroll", "pref_smsballoons", "pref_soundpreview"};

    final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);

    static WallpaperSettings open() {
        // An explicit component in the valrarix.clouds package starts the screen the way a
        // launcher intent would.
        Intent intent = new Intent().setClassName("valrarix.clouds", WallpaperSettings.class.getName());
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(WallpaperSettings.class, intent).setup().get();
    }

    static void click(WallpaperSettings s, String key) {
        // Clicks the preference as its screen would, then idles the main looper so that dialogs or
        // other work the click posted have run.
        pref(s, key).performClick(s.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Preference pref(WallpaperSettings s, String key) {
        return s.findPreference(key);
    }

    /**
     * With time of day on, the four time-of-day colours are enabled and the single fixed colour is
     * disabled; with it off, the other way round.
     */
    static void assertTimeOfDayColours(WallpaperSettings s, boolean tod) {
        assertEquals(!tod, pref(s, "pref_lightcolor_no_tod").isEnabled());
        for (int i = 1; i <= 4; i++) assertEquals(tod, pref(s, "pref_lightcolor" + i).isEnabled());
    }

    @Test
    public void screenListsPreferencesAndDefaultColoursResetsLights() {
        // The light colours are zeroed first, so the values read after the click show that the
        // default-colours entry wrote them.
        for (String key : KEYS) if (key.startsWith("pref_lightcolor")) prefs.edit().putString(key, "0 0 0").commit();
        WallpaperSettings s = open();
        for (String key : KEYS) {
            // A key missing from the screen fails here with a null preference.
            assertTrue(key, pref(s, key).getTitle().length() > 0);
        }
        click(s, "pref_defaultcolors");
        assertEquals("0.15 0.2 0.45", prefs.getString("pref_lightcolor1", null));
        assertEquals("1.0 0.6 0.45", prefs.getString("pref_lightcolor2", null));
        assertEquals("0.55 0.75 1.0", prefs.getString("pref_lightcolor3", null));
        assertEquals("1.0 0.5 0.35", prefs.getString("pref_lightcolor4", null));
        assertEquals("0.6 0.8 1.0", prefs.getString("pref_lightcolor_no_tod", null));
        click(s, "pref_lightcolor3"); // the open screen's Day dialog shows the default
        assertEquals("0.55 0.75 1.0", ((EditTextPreference) pref(s, "pref_lightcolor3")).getEditText().getText().toString());
    }

    @Test
    public void timeOfDayEnablesOneColourSourceAndAsksForLocation() {
        // Time of day starts off, so the click turns it on, and opening the screen must ask for
        // nothing.
        prefs.edit().putBoolean("pref_usetimeofday", false).commit();
        WallpaperSettings s = open();
        assertTimeOfDayColours(s, false);
        assertNull(shadowOf(s).getLastRequestedPermission());

        click(s, "pref_usetimeofday");
        assertTimeOfDayColours(s, true);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(s).getLastRequestedPermission().requestedPermissions);

        click(s, "pref_smsballoons");
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS},
                shadowOf(s).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void switchingOffAsksNothing() {
        // Both start on, so the clicks turn them off.
        prefs.edit().putBoolean("pref_usetimeofday", true).putBoolean("pref_smsballoons", true).commit();
        WallpaperSettings s = open();
        click(s, "pref_usetimeofday");
        click(s, "pref_smsballoons");
        assertNull(shadowOf(s).getLastRequestedPermission());
    }

    @Test
    public void destroyedScreenNoLongerFollowsThePrefs() {
        prefs.edit().putBoolean("pref_usetimeofday", false).commit();
        Intent intent = new Intent().setClassName("valrarix.clouds", WallpaperSettings.class.getName());
        ActivityController<WallpaperSettings> screen = Robolectric.buildActivity(WallpaperSettings.class, intent).setup();
        WallpaperSettings s = screen.get();
        // After destroy, turning time of day on in the preferences must leave the enabled states
        // as they were and ask for no permission.
        screen.pause().stop().destroy();
        prefs.edit().putBoolean("pref_usetimeofday", true).commit();
        assertTimeOfDayColours(s, false);
        assertNull(shadowOf(s).getLastRequestedPermission());
    }

    @Test
    public void pickedImageIsResolved() {
        WallpaperSettings s = open();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Request code 1 with RESULT_OK and the picked image's URI as the result data.
        shadowOf(s).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, s.selectedImageUri);
        assertTrue(log().contains("Got image URI [" + image + "]"));
        assertFalse(log().contains("ERROR: Problem getting image result!"));
    }

    /**
     * Joins the messages logged under the "KF Engine" tag, one per line, for substring checks.
     */
    static String log() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KF Engine")) b.append(item.msg).append('\n');
        return b.toString();
    }
}
