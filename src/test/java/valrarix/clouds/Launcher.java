/*
 * Runs the whole app once under Robolectric and prints what each part shows. First comes the live
 * wallpaper: frames drawn, loaded resources, a scene listing, a tap on a cloud, launcher
 * scrolling, the UFO prefs with a low battery, then hiding and destroying. Next come the how-to
 * and settings screens, printed as view and preference trees, and last the daydream. WallpaperHost
 * does the host side of the wallpaper, and SceneTest counts buffer swaps. Static state such as the
 * sky colour and the GL shadow counters carries from one part into the next.
 */
package valrarix.clouds;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.cloud.graphics.Thing;
import app.wallpaper.sky.CloudEntity;
import app.wallpaper.sky.CloudWallpaper;
import gpu.ShadowGpuGLES20;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric, its host here. It does the host's
 * part, as Android would, and prints what each part shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        // Runs in a fixed order, so each part starts from the static state the previous one left.
        liveWallpaper();
        screens();
        daydream();
    }

    void liveWallpaper() throws Exception {
        System.out.println("== Live wallpaper ==");
        // Sets up a 1080 by 1920 host.
        WallpaperHost host = new WallpaperHost(false, 1080, 1920);
        CloudWallpaper sky = host.service.cloudWallpaper;
        host.show(true);
        int before = SceneTest.swaps();
        // Frames are counted as the difference in swaps across 3000 ms of drawing.
        WallpaperHost.draw(3000);
        System.out.println("frames drawn in 3 s: " + (SceneTest.swaps() - before) + " at " + sky.viewportWidth + "x" + sky.viewportHeight);
        System.out.println("programs " + sky.sceneResources.shaders.programs.keySet() + ", meshes "
                + sky.sceneResources.meshes.meshes.keySet() + ", textures " + sky.sceneResources.textures.textures.keySet());
        printSky(host);

        CloudEntity touched = null;
        // Picks the first cloud whose projected position lies within 0.9 of the centre on both
        // axes, so a tap on it lands inside the viewport.
        for (Thing thing : sky.scene.things)
            if (touched == null && thing instanceof CloudEntity && thing.screenPosition != null
                    && Math.abs(thing.screenPosition.x) < 0.9f && Math.abs(thing.screenPosition.y) < 0.9f)
                touched = (CloudEntity) thing;
        if (touched != null) {
            // Maps the projected range −1..1 to pixels, flipping y because screen y grows
            // downward: for example, (0.5, 0.5) on 1080×1920 becomes (810, 480).
            float x = (touched.screenPosition.x + 1) / 2 * sky.viewportWidth;
            float y = (1 - touched.screenPosition.y) / 2 * sky.viewportHeight;
            // A down followed by an up at the same point makes a tap.
            host.touch(MotionEvent.ACTION_DOWN, x, y);
            host.touch(MotionEvent.ACTION_UP, x, y);
            System.out.println("touched the cloud drawn at (" + (int) x + ", " + (int) y + "): state " + touched.state
                    + (touched.emitter != null ? ", burst into confetti" : ""));
            // Two seconds of drawing give the burst time to play, then the printout says whether
            // that cloud died and how many clouds remain.
            WallpaperHost.draw(2000);
            System.out.println("2 s later: that cloud is " + (touched.dead ? "gone" : "still there") + ", clouds in the sky: "
                    + sky.scene.countByName("cloud"));
        }

        // Offsets move from 0.5 to 1.0 in steps of 0.25, as a launcher scrolling to its last page;
        // targetX and the camera x are printed after a second of drawing.
        host.wallpaperEngine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        host.wallpaperEngine.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
        WallpaperHost.draw(1000);
        System.out.println("launcher scrolled to its last page: targetX " + sky.targetX + ", camera x " + sky.camera.eye.x);

        // commit writes synchronously, so both prefs are stored before the 500 ms of drawing.
        host.service.getSharedPreferences("WallpaperPrefs", 0).edit()
                .putBoolean("pref_ufo", true).putBoolean("pref_ufobattery", true).commit();
        WallpaperHost.draw(500);
        // A sticky broadcast with level 20 stands for a battery at 20%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        WallpaperHost.draw(1000);
        System.out.println("battery at 20% with the UFO prefs on: UFOs in the sky: " + sky.scene.countByName("ufo"));
        printSky(host);
        // Hiding the host should pause the renderer; destroying it should end the renderer thread,
        // as the next two printouts show.
        host.show(false);
        System.out.println("hidden: renderer paused " + host.service.rendererThread.paused);
        host.destroy();
        System.out.println("service destroyed: renderer thread alive " + host.service.rendererThread.isAlive());
    }

    /** Prints the scene while the renderer thread is paused, so it doesn't sort it meanwhile. */
    static void printSky(WallpaperHost host) throws Exception {
        CloudWallpaper sky = host.service.cloudWallpaper;
        host.service.rendererThread.pause();
        // The 100 ms sleep gives the renderer thread time to reach its pause before the scene is
        // read.
        Thread.sleep(100);
        System.out.println("sky colour " + CloudWallpaper.skyColor + ", light intensity " + CloudWallpaper.lightIntensity
                + ", targetX " + sky.targetX + ", last clear colour " + Arrays.toString(ShadowGpuGLES20.lastClearColor));
        for (Thing thing : sky.scene.things) {
            // Empty slots in the things array are skipped.
            if (thing == null)
                continue;
            String state = thing instanceof CloudEntity ? " state " + ((CloudEntity) thing).state : "";
            // Prints the name padded to six characters, the position rounded to whole units and
            // the x scale to one decimal, and adds "on screen" when the projected position lies
            // within −1..1 on both axes.
            System.out.printf("  %-6s at (%.0f, %.0f, %.0f) scale %.1f%s%s%n", thing.name, thing.position.x, thing.position.y,
                    thing.position.z, thing.scale.x, state, thing.screenPosition != null && Math.abs(thing.screenPosition.x) <= 1
                    && Math.abs(thing.screenPosition.y) <= 1 ? " on screen" : "");
        }
        // Unpausing lets the wallpaper keep drawing for the next steps.
        host.service.rendererThread.unpause();
    }

    void screens() {
        System.out.println("== How-to, from the launcher ==");
        // The feature is on, so the how-to screen has a settings button to click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("valrarix.clouds", "valrarix.clouds.HowToActivity"));
        Activity howTo = Robolectric.buildActivity(HowToActivity.class, main).setup().get();
        printViews(howTo.getWindow().getDecorView(), "  ");
        howTo.findViewById(R.id.howto_settings).performClick();
        // Prints the intent that the settings button started.
        System.out.println("settings button opens: " + shadowOf(howTo).getNextStartedActivity());

        System.out.println("== Settings, from the wallpaper picker ==");
        Intent picker = new Intent().setComponent(new ComponentName("valrarix.clouds", "valrarix.clouds.WallpaperSettings"));
        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class, picker).setup().get();
        printPreferences(settings.getPreferenceScreen(), "  ");
    }

    /**
     * Skips views that are not visible, together with their subtrees, prints each TextView or
     * subclass with its text and any disabled mark, and recurses with the same indent, which gives
     * a flat list.
     */
    static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\""
                    + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
    }

    /**
     * Indents each nested group by two more spaces, and never marks a group as disabled.
     */
    static void printPreferences(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            boolean isGroup = preference instanceof PreferenceGroup;
            System.out.println(indent + preference.getTitle() + (summary != null ? " - " + summary : "")
                    + (isGroup || preference.isEnabled() ? "" : " (disabled)"));
            if (isGroup)
                printPreferences((PreferenceGroup) preference, indent + "  ");
        }
    }

    void daydream() throws Exception {
        System.out.println("== Daydream ==");
        // Borrows an activity's window as DreamServiceTest does, so the dream's content attaches
        // there.
        ServiceController<DreamService> controller = Robolectric.buildService(DreamService.class).create();
        DreamService dream = controller.get();
        Activity lender = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.setField(dream, "mWindow", lender.getWindow());
        dream.onAttachedToWindow();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) dream.glView.getHolder();
        // The fake surface's callbacks are fired by hand before the dream starts, so the renderer
        // has a 1080×1920 surface when it unpauses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 1080, 1920);
        // The draw counter is zeroed so that only the dream's draw calls are reported.
        ShadowGpuGLES20.drawElementsCount = 0;
        int before = SceneTest.swaps();
        dream.onDreamingStarted();
        WallpaperHost.draw(2000);
        System.out.println("dreaming 2 s: frames " + (SceneTest.swaps() - before) + ", draw calls " + ShadowGpuGLES20.drawElementsCount
                + ", sky colour " + CloudWallpaper.skyColor);
        dream.onDreamingStopped();
        System.out.println("dreaming stopped: renderer paused " + dream.glView.renderer.paused);
        // The thread is kept before detaching, since detaching clears glView.
        Thread renderer = dream.glView.renderer;
        dream.onDetachedFromWindow();
        System.out.println("detached: renderer thread alive " + renderer.isAlive());
    }
}
