package app.wallpaper.sky;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;

import app.cloud.graphics.Camera;
import app.cloud.graphics.Engine;
import app.cloud.graphics.FrameTimer;
import app.cloud.graphics.RandomUtil;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.Thing;
import app.cloud.graphics.ThingManager;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;
import astro.TimeTable;
import valrarix.clouds.R;

/**
 * The sky scene: clouds, lights, sun, moon and the ufo, updated and drawn once a frame by the
 * RendererThread on the GL thread.
 */
public final class CloudWallpaper {
    public static final int CLOUD_COUNT = 12;
    /** The daytime light used when the time of day is not followed. */
    public static final float NO_TOD_INTENSITY = 0.6f;

    /** The sky tint that clouds, lights, sun and confetti take. */
    public static final Vector4 skyColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
    public static float windSpeed = 3.0f;
    /** Sine of the sun's elevation, -1..1. */
    public static float lightIntensity = NO_TOD_INTENSITY;
    public static boolean useTimeOfDay = true;

    public final ThingManager scene = new ThingManager();
    public final SceneRenderer sceneResources = new SceneRenderer();
    public final Camera camera = new Camera();
    public final TimeTable skyState = new TimeTable();
    public final FrameTimer timer = new FrameTimer();
    /** Night, sunrise, day and sunset colours, then the one used without the time of day. */
    public final Vector4[] lightColors = { new Vector4(), new Vector4(), new Vector4(), new Vector4() };
    public final Vector4 noTodColor = new Vector4();

    /** 0..1 across the scrollable width. */
    public float targetX = 0.5f;
    /** Viewport width and height. */
    public int viewportWidth, viewportHeight;
    public boolean needsReload = true;
    public boolean useUfo = true, ufoBattery;
    /** Seconds until the next sky refresh, and the period it then restarts from. */
    public float skyUpdateTimer, waitInterval = 300.0f;

    public CloudWallpaper() {
        scene.things = new Thing[64];
        sceneResources.camera = camera;
    }

    /**
     * Brings the sky to CLOUD_COUNT clouds. rise false: every cloud goes and a full set sits at
     * its height, with the lights. rise true: new clouds rise in from below to fill the set.
     */
    public final void rebuildClouds(boolean rise) {
        if (!rise) {
            scene.removeByName("cloud");
            scene.removeByName("light");
            for (int i = 0; i < 5; i++)
                scene.add(newLight(i));
        }
        for (int i = scene.countByName("cloud"); i < CLOUD_COUNT; i++) {
            CloudEntity cloud = new CloudEntity();
            cloud.name = "cloud";
            cloud.trackScreenPosition = true;
            cloud.callback = new EntityRenderer(cloud, 0);
            cloud.meshName = "plane_16x16";
            cloud.textureName = "tint";
            cloud.effectName = "cloud_" + (i % 4);
            cloud.color = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
            cloud.velocity = new Vector3();
            cloud.state = 1;
            cloud.speed = RandomUtil.randomRange(0.5f, 1.5f);
            cloud.phase = RandomUtil.randomRange(0.0f, 10.0f);
            cloud.targetHeight = RandomUtil.randomRange(5.0f, 45.0f);
            float depth = RandomUtil.randomRange(50.0f, 150.0f);
            float wrap = depth * 0.6f + 45.0f;
            cloud.position.set(RandomUtil.randomRange(-wrap, wrap), depth, rise ? cloud.targetHeight - 40.0f : cloud.targetHeight);
            cloud.drifting = !rise;
            float size = RandomUtil.randomRange(8.0f, 14.0f);
            cloud.scale.set(size, 1.0f, size * 0.5f);
            scene.add(cloud);
        }
    }

    /** Lights 0..3 are sky glows drifting toward the viewer, light 4 a band scrolling sideways. */
    private static LightEntity newLight(int i) {
        LightEntity light = new LightEntity(i < 4 ? 0 : 1);
        light.name = "light";
        light.callback = new EntityRenderer(light, 1);
        light.meshName = "plane_16x16";
        light.color = new Vector4(1.0f, 1.0f, 1.0f, 0.0f);
        light.dim = i % 2 == 1;
        if (i < 4) {
            light.textureName = "tint";
            light.effectName = "light_glow";
            light.velocity = new Vector3(1.0f, -6.0f, 0.0f);
            light.position.set(RandomUtil.randomRange(-45.0f, 45.0f), 10.0f + i * 40.0f, RandomUtil.randomRange(-15.0f, 0.0f));
            light.scale.set(4.5f, 3.0f, 4.5f);
        } else {
            light.textureName = "scrolltint";
            light.effectName = "light_band";
            light.velocity = new Vector3(2.0f, 0.0f, 0.0f);
            light.position.set(0.0f, 200.0f, -20.0f);
            light.scale.set(135.0f, 1.0f, 12.0f);
        }
        return light;
    }

    public final void updateSun() {
        scene.removeByName("sun");
        SunEntity sun = new SunEntity();
        sun.name = "sun";
        sun.callback = new EntityRenderer(sun, 3);
        sun.meshName = "plane_16x16";
        sun.textureName = "sun";
        sun.effectName = "sun";
        sun.sunColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
        sun.position.set(-30.0f, 260.0f, 0.0f);
        scene.add(sun);
    }

    public final void updateMoon() {
        scene.removeByName("moon");
        MoonEntity moon = new MoonEntity(skyState);
        moon.name = "moon";
        moon.position.set(40.0f, 300.0f, 0.0f);
        scene.add(moon);
    }

    /** Reads "WallpaperPrefs"; the colours default to the app's default strings. */
    public final void loadPrefs() {
        SharedPreferences prefs = Engine.appContext.getSharedPreferences("WallpaperPrefs", 0);
        Resources resources = Engine.resources;
        int[] defaults = { R.string.default_lightcolor1, R.string.default_lightcolor2, R.string.default_lightcolor3,
                R.string.default_lightcolor4 };
        useTimeOfDay = prefs.getBoolean("pref_usetimeofday", true);
        for (int i = 0; i < 4; i++)
            lightColors[i].parse(prefs.getString("pref_lightcolor" + (i + 1), resources.getString(defaults[i])));
        noTodColor.parse(prefs.getString("pref_lightcolor_no_tod", resources.getString(R.string.default_lightcolor_no_tod)));
        useUfo = prefs.getBoolean("pref_ufo", true);
        ufoBattery = prefs.getBoolean("pref_ufobattery", false);
        needsReload = false;
        skyState.needsUpdate = true;
    }

    /**
     * Sets the light and the sky colour for the given moment: night below an intensity of -0.2,
     * sunrise or sunset around 0.1, day above 0.4, blended in between.
     */
    public final void refreshSky(long millis) {
        skyState.needsUpdate = false;
        if (useTimeOfDay) {
            skyState.locate(Engine.appContext);
            skyState.update(millis);
            lightIntensity = (float) Math.sin(Math.toRadians(skyState.sunElevation));
            Vector4 twilight = lightColors[skyState.morning ? 1 : 3];
            if (lightIntensity < 0.1f)
                blend(lightColors[0], twilight, (lightIntensity + 0.2f) / 0.3f);
            else
                blend(twilight, lightColors[2], (lightIntensity - 0.1f) / 0.3f);
        } else {
            lightIntensity = NO_TOD_INTENSITY;
            skyColor.copyFrom(noTodColor);
        }
        if (useUfo && !ufoBattery && RandomUtil.random.nextInt(4) == 0)
            UfoSpawner.spawnUfo(scene);
    }

    private static void blend(Vector4 from, Vector4 to, float amount) {
        float t = Math.max(0.0f, Math.min(1.0f, amount));
        skyColor.set(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t, 1.0f);
    }

    /** One frame: time, prefs, sky, camera, then the scene updated, sorted and drawn. */
    public final void update() {
        FrameTimer timer = this.timer;
        timer.previousFrameTime = timer.lastFrameTime;
        timer.lastFrameTime = System.currentTimeMillis();
        // A long stall (paused, or a slow first frame) is not played back as one big step.
        timer.frameDelta = Math.max(0.0f, Math.min(0.1f, (timer.lastFrameTime - timer.previousFrameTime) / 1000.0f));
        float dt = timer.frameDelta;
        FrameTimer.accumulatedTime += dt;

        if (needsReload)
            loadPrefs();
        skyUpdateTimer -= dt;
        if (skyUpdateTimer <= 0.0f || skyState.needsUpdate) {
            if (skyUpdateTimer <= 0.0f)
                skyUpdateTimer = waitInterval;
            refreshSky(timer.lastFrameTime);
        }

        Camera camera = this.camera;
        float eyeX = camera.eye.x + ((targetX - 0.5f) * 60.0f - camera.eye.x) * Math.min(1.0f, dt * 3.0f);
        if (eyeX != camera.eye.x) {
            camera.eye.x = eyeX;
            camera.center.x = eyeX;
            camera.viewDirty = true;
            camera.needsUpdate = true;
        }
        if (viewportHeight > 0 && camera.aspect != viewportWidth / (float) viewportHeight) {
            camera.aspect = viewportWidth / (float) viewportHeight;
            camera.projectionDirty = true;
            camera.needsUpdate = true;
        }

        if (scene.countByName("cloud") < CLOUD_COUNT)
            rebuildClouds(true);
        scene.update(dt);

        GLES20.glClearColor(skyColor.x, skyColor.y, skyColor.z, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        scene.sortByDepth(camera.viewProjection);
        scene.drawAll(sceneResources);
    }
}
