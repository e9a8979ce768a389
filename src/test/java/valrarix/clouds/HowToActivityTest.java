/*
 * Checks HowToActivity's screen and buttons. Each test sets whether the live-wallpaper feature is
 * present, starts the activity from a launcher intent, reads its texts and layout orientation,
 * clicks buttons and inspects the next intent started. Without the feature, the screen only
 * explains, unless some activity handles the live wallpaper chooser action. When the direct picker
 * cannot be resolved, the chooser is opened instead, with a toast.
 */
package valrarix.clouds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    HowToActivity launch(boolean liveWallpaper) {
        // The feature is set before the activity is built, since the tests expect the layout to
        // depend on it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, liveWallpaper);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, HowToActivity.class.getName());
        return Robolectric.buildActivity(HowToActivity.class, launcher).setup().get();
    }

    static String text(HowToActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Intent clickAndGetStarted(HowToActivity a, int id) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click returns its own
        // intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void portraitHowToOpensPickerForThisWallpaperAndStorePage() {
        HowToActivity a = launch(true);
        View settings = a.findViewById(R.id.howto_settings);
        // In portrait the buttons' parent stacks them vertically.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) settings.getParent()).getOrientation());
        assertEquals("Set wallpaper", text(a, R.id.howto_settings));
        assertEquals("More apps", text(a, R.id.howto_live));
        assertEquals("Tap Set wallpaper to open the preview of Clouds, then set it as your wallpaper.", text(a, R.id.android_1));
        // The OK button stays hidden whenever the wallpaper buttons are shown.
        assertEquals(View.GONE, a.findViewById(R.id.howto_ok).getVisibility());

        Intent picker = clickAndGetStarted(a, R.id.howto_settings);
        // The picker intent names this package's WallpaperService as the live wallpaper to
        // preview.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName("valrarix.clouds", "valrarix.clouds.WallpaperService"),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // The second button opens a view intent whose host is checked below.
        Intent store = clickAndGetStarted(a, R.id.howto_live);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesSideBySideButtons() {
        HowToActivity a = launch(true);
        View settings = a.findViewById(R.id.howto_settings);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) settings.getParent()).getOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.howto_ok).getVisibility());
        assertEquals("Tap Set wallpaper to open the preview of Clouds, then set it as your wallpaper.", text(a, R.id.android_1));
    }

    @Test
    public void withoutLiveWallpapersOnlyExplains() {
        HowToActivity a = launch(false);
        // Without the feature or a chooser handler, there is no settings button, and the content
        // is a single TextView.
        assertNull(a.findViewById(R.id.howto_settings));
        View content = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Live wallpapers are not available on this device.", ((TextView) content).getText().toString());
    }

    @Test
    public void chooserHandlerAloneCountsAsLiveWallpaperSupport() {
        // The feature is off here, yet one registered chooser handler is enough to show the
        // settings button.
        addHandler(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        assertNotNull(launch(false).findViewById(R.id.howto_settings));
    }

    @Test
    public void unavailablePickerFallsBackToChooserWithHint() {
        addHandler(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        // With activity checking on, starting an intent that no activity resolves throws, and only
        // the chooser is registered, so the direct picker fails and the fallback runs.
        shadowOf(app).checkActivities(true);
        Intent chooser = clickAndGetStarted(launch(true), R.id.howto_settings);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
        assertEquals("Choose Clouds from the list of live wallpapers", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers a resolve entry in the shadow package manager, so queries for that action find an
     * activity.
     */
    void addHandler(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "Chooser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }
}
