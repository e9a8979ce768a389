/*
 * Attaches the live wallpaper through WallpaperHost and checks what it draws and holds: the sky
 * colour and sun or moon by time of day, colour preferences, scrolling by drag and launcher
 * offsets, bursting a touched cloud, the battery UFO, teardown, and pausing when hidden. The
 * renderer runs on its own thread, so the tests poll through await, either on the EGL swap count
 * or on the renderer's thread state. Before reading or changing scene state they halt the
 * renderer, so the two threads do not touch the scene at once, and they unpause it to let one more
 * refresh happen. The sky colour is read from the last clear colour that the GL shadow recorded.
 */
package valrarix.clouds;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.cloud.graphics.RendererThread;
import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector4;
import app.wallpaper.sky.CloudEntity;
import app.wallpaper.sky.CloudWallpaper;
import app.wallpaper.sky.MoonEntity;
import app.wallpaper.sky.SunEntity;
import app.wallpaper.sky.UfoEntity;
import app.wallpaper.sky.WallpaperEngine;
import gpu.ShadowGpuGLES20;

/** The scene, the sky state and the service, attached as the system attaches it. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * A polled condition for await; it may throw, so reflective reads such as swaps() can be used
     * in it.
     */
    interface Cond { boolean ok() throws Exception; }

    /**
     * The preferences file the tests write to; commits here are what the running wallpaper is
     * expected to pick up.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
    /**
     * Set by attach and destroyed in tearDown, unless a test destroyed it already and set it to
     * null.
     */
    private WallpaperHost host;
    private CloudWallpaper cw;
    private RendererThread rt;

    /**
     * Reads the public static swapCount field from the class of the EGL object by reflection, and
     * takes it as the number of frames drawn so far.
     */
    static int swaps() throws Exception {
        return EGLContext.getEGL().getClass().getField("swapCount").getInt(null);
    }

    static void await(Cond cond) throws Exception {
        // Polls every 5 ms for up to 5 seconds; a condition that is already true returns at once
        // without sleeping.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Pauses the renderer and waits until it has finished its frame and waits for unpause(). */
    static void halt(RendererThread rt) throws Exception {
        rt.pause();
        // WAITING, rather than TIMED_WAITING, is taken to mean the renderer is blocked in its
        // untimed pause wait and not in a frame's sleep.
        await(() -> rt.getState() == Thread.State.WAITING);
    }

    @Before
    public void setUp() throws Exception {
        // Clears the GL shadow's recorded state, such as the last clear colour, so that no test
        // reads values from the one before.
        ShadowGpuGLES20.reset();
        // commit writes synchronously, so the value is stored before the service reads it on
        // attach.
        prefs.edit().putBoolean("pref_ufobattery", true).commit(); // no UFO at random
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
    }

    /** Attaches and shows the wallpaper, and waits for a few frames. */
    private void attach(boolean preview) throws Exception {
        host = new WallpaperHost(preview, 320, 470);
        cw = host.service.cloudWallpaper;
        rt = host.service.rendererThread;
        // The count is taken before showing, so the three frames awaited are drawn while the
        // wallpaper is visible.
        int start = swaps();
        host.show(true);
        await(() -> swaps() >= start + 3);
    }

    /**
     * Compares only red, green and blue, within 1e-5, of the last glClearColor with the parsed
     * colour; alpha is ignored.
     */
    private void assertSky(String colour) {
        Vector4 expected = new Vector4();
        expected.parse(colour);
        float[] clear = ShadowGpuGLES20.lastClearColor;
        assertArrayEquals(new float[] {expected.x, expected.y, expected.z}, new float[] {clear[0], clear[1], clear[2]}, 1e-5f);
    }

    /** Lets the renderer refresh the sky once at the given local solar hour, latitude 20. */
    private void skyAt(int hour) throws Exception {
        // Halted first, so the renderer cannot read a latitude or longitude that is only half set.
        halt(rt);
        // Hours since midnight UTC on the wall clock; for example 45,000,000 ms into the day gives
        // 12.5.
        double utcHours = System.currentTimeMillis() % 86400000L / 3600000.0;
        cw.skyState.latitude = 20;
        // Each 15 degrees of longitude shifts local solar time by one hour. Adding 540 keeps the
        // operand positive before % 360, and subtracting 180 maps the result into -180 to 180. For
        // example, hour 12 at 12.5 UTC gives -7.5 + 540 = 532.5, then 172.5, then -7.5 degrees.
        cw.skyState.longitude = (float) (((hour - utcHours) * 15 + 540) % 360 - 180);
        cw.skyState.needsUpdate = true;
        rt.unpause();
        // The renderer clears needsUpdate after refreshing the sky, so this waits for exactly that
        // refresh; the second halt keeps the result still while it is asserted.
        await(() -> !cw.skyState.needsUpdate);
        halt(rt);
    }

    private float scaleOf(String name) {
        // The scene's things array may hold null slots, and these are skipped; the first thing
        // with that name gives the answer.
        for (Thing thing : cw.scene.things)
            if (thing != null && name.equals(thing.name)) return thing.scale.x;
        // The name is the assertion message when no thing in the scene has it.
        throw new AssertionError(name);
    }

    @Test
    public void skyFollowsTimeOfDay() throws Exception {
        attach(false);
        skyAt(12);
        // At local noon the moon is scaled to zero, the sun is visible and the clear colour is the
        // third light colour; at midnight this turns around and the first colour is used.
        assertEquals(0, scaleOf("moon"), 0);
        assertTrue(scaleOf("sun") > 0);
        assertSky(host.service.getString(R.string.default_lightcolor3));
        skyAt(0);
        assertTrue(scaleOf("moon") > 0);
        assertEquals(0, scaleOf("sun"), 0);
        assertSky(host.service.getString(R.string.default_lightcolor1));

        // Turning the preference off takes effect on the renderer thread, so the static flag is
        // awaited while the renderer runs, and the renderer is halted again before the asserts.
        prefs.edit().putBoolean("pref_usetimeofday", false).commit();
        rt.unpause();
        await(() -> !CloudWallpaper.useTimeOfDay);
        halt(rt);
        assertEquals(0, scaleOf("moon"), 0);
        assertTrue(scaleOf("sun") > 0);
        assertSky(host.service.getString(R.string.default_lightcolor_no_tod));
    }

    @Test
    public void changedColourPrefsReachTheSky() throws Exception {
        attach(false);
        // Attaching leaves nothing to reload, so any sky change after the commit below comes from
        // the changed preferences.
        assertFalse(cw.needsReload);
        SharedPreferences.Editor editor = prefs.edit();
        // All four time-of-day colours get one value, so the expected sky does not depend on the
        // real time at which the test runs.
        for (int i = 1; i <= 4; i++) editor.putString("pref_lightcolor" + i, "0.1 0.2 0.3");
        editor.commit();
        // The night sky's green is 0.2 already, so red is waited for too.
        await(() -> ShadowGpuGLES20.lastClearColor[0] == 0.1f && ShadowGpuGLES20.lastClearColor[1] == 0.2f);
        assertSky("0.1 0.2 0.3");
    }

    @Test
    public void scrollsWithOffsetsAndDrags() throws Exception {
        attach(false);
        WallpaperEngine engine = host.wallpaperEngine;
        host.touch(MotionEvent.ACTION_DOWN, 300, 400);
        host.touch(MotionEvent.ACTION_MOVE, 140, 400); // half a width left: a sixth further right
        // A drag of -160 px on a 320 px width is half a width, and it moves the target a sixth to
        // the right of 0.5.
        assertEquals(0.5f + 1 / 6f, cw.targetX, 1e-4f);
        // A launcher offset sets targetX directly, replacing what the drag set.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        assertEquals(0.5f, cw.targetX, 0);
        engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
        assertEquals(1f, cw.targetX, 0);
        host.touch(MotionEvent.ACTION_MOVE, 300, 400); // the launcher scrolls now
        assertEquals(1f, cw.targetX, 0);
        // Polled, because the camera moves toward targetX over frames and does not jump there.
        await(() -> cw.camera.eye.x > 20); // the view follows: 30 at targetX 1
        host.destroy();

        // In preview, an offset of 0 is asserted to leave targetX at 0.5, while a drag still
        // scrolls: +160 px moves it a sixth to the left.
        attach(true);
        host.wallpaperEngine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
        assertEquals(0.5f, cw.targetX, 0);
        host.touch(MotionEvent.ACTION_DOWN, 140, 400);
        host.touch(MotionEvent.ACTION_MOVE, 300, 400);
        assertEquals(0.5f - 1 / 6f, cw.targetX, 1e-4f);
    }

    @Test
    public void touchBurstsTheCloudUnderIt() throws Exception {
        attach(false);
        // Halted, so that screen positions stay fixed while the cloud is chosen and moved.
        halt(rt);
        CloudEntity cloud = null; // the one nearest the middle in height
        for (Thing thing : cw.scene.things)
            if (thing instanceof CloudEntity && (cloud == null || Math.abs(thing.screenPosition.y) < Math.abs(cloud.screenPosition.y)))
                cloud = (CloudEntity) thing;
        CloudEntity target = cloud;
        // Moving the cloud to x 0 has no effect on its screen position until the renderer projects
        // it again, so the test unpauses and polls.
        target.position.x = 0; // in view
        rt.unpause();
        await(() -> Math.abs(target.screenPosition.x) < 0.3f);
        halt(rt);
        Vector4 at = new Vector4();
        at.copyFrom(target.screenPosition);
        // Maps device coordinates in -1..1 to pixels, with y flipped because screen y grows
        // downward; on a 320 by 470 viewport, (0, 0) maps to (160, 235).
        host.touch(MotionEvent.ACTION_DOWN, (at.x + 1) / 2 * cw.viewportWidth, (1 - at.y) / 2 * cw.viewportHeight);
        // The touched cloud is asserted to be in state 2 with an emitter, and every cloud more
        // than 0.4 device units from the touch is asserted to stay in state 1.
        assertEquals(2, target.state);
        assertNotNull(target.emitter);
        for (Thing thing : cw.scene.things)
            if (thing instanceof CloudEntity && Math.hypot(thing.screenPosition.x - at.x, thing.screenPosition.y - at.y) > 0.4)
                assertEquals(1, ((CloudEntity) thing).state);
    }

    @Test
    public void lowBatteryBringsOneUfoThatLeavesAfterItsBounces() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // A sticky broadcast stays stored, so a receiver that registers later during attach still
        // gets level 12.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery.putExtra("level", 12)); // low at start
        attach(false);
        halt(rt);
        assertEquals(1, cw.scene.countByName("ufo"));

        UfoEntity ufo = null;
        for (Thing thing : cw.scene.things)
            if (thing instanceof UfoEntity) ufo = (UfoEntity) thing;
        // The renderer stays halted, and the UFO is stepped by hand. Each drop in x is counted as
        // one wrap, and the wraps must match the bounces it had at the start; both loops stop
        // after 100000 steps at most.
        int wraps = 0, bounces = ufo.bounces;
        for (int i = 0; i < 100000 && ufo.active; i++) {
            float x = ufo.position.x;
            ufo.update(0.05f);
            if (ufo.position.x < x) wraps++;
        }
        assertEquals(bounces, wraps);
        for (int i = 0; i < 100000 && !ufo.dead; i++) ufo.update(0.05f);
        assertTrue(ufo.dead);
        // A dead UFO is asserted to end more than 65 units deep in z.
        assertTrue(ufo.position.z > 65);
        // One scene update is enough to remove the dead UFO from the count.
        cw.scene.update(0.01f);
        assertEquals(0, cw.scene.countByName("ufo"));
        // The same intent is reused; putExtra replaces the level. 80 brings nothing, and 20 brings
        // one UFO again.
        RuntimeEnvironment.getApplication().sendBroadcast(battery.putExtra("level", 80));
        WallpaperHost.idle();
        assertEquals(0, cw.scene.countByName("ufo"));
        RuntimeEnvironment.getApplication().sendBroadcast(battery.putExtra("level", 20));
        WallpaperHost.idle();
        assertEquals(1, cw.scene.countByName("ufo"));
    }

    @Test
    public void destroyedServiceReleasesTheSurfaceBeforeStoppingTheRenderer() throws Exception {
        attach(false);
        host.destroy();
        host = null;
        // After destroy, the renderer thread has ended, its surface is null and no "EGL error"
        // line was logged under the engine's tag.
        assertFalse(rt.isAlive());
        assertNull(rt.surface);
        assertFalse(ShadowLog.getLogsForTag("KF Engine").stream().anyMatch(l -> l.msg.startsWith("EGL error")));
    }

    @Test
    public void hidingTheActiveEnginePausesTheRenderer() throws Exception {
        attach(false);
        // An engine that is not the attached one is hidden, and the renderer must keep running.
        new WallpaperEngine(host.service).onVisibilityChanged(false); // not the active one
        assertFalse(rt.paused);
        host.show(false);
        assertTrue(rt.paused);
        await(() -> rt.getState() == Thread.State.WAITING);
        // Once the renderer waits, the swap count must stay the same over 100 ms.
        int paused = swaps();
        Thread.sleep(100);
        assertEquals(paused, swaps());
        host.show(true);
        assertFalse(rt.paused);
        // Showing the engine again must resume drawing, seen as new swaps.
        await(() -> swaps() > paused);
    }
}
