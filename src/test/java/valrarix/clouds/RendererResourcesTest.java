/*
 * Tests how the renderer thread creates and frees GL resources. A full run gives the thread a
 * pending surface, lets it draw, checks the programs, meshes and textures it loaded, and after
 * stopping expects everything freed except the def program. Smaller tests cover mesh caching,
 * freeing every buffer of a mesh, a surface released while the renderer adopts it, rebuilding a
 * program after release, and falling back to def's shaders. ShadowGpuGLES20 is reset and
 * Engine.init is called with the application before each test.
 */
package valrarix.clouds;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.graphics.EglSurfaceState;
import app.cloud.graphics.Engine;
import app.cloud.graphics.Mesh;
import app.cloud.graphics.RendererThread;
import app.cloud.graphics.ShaderManager;
import app.cloud.graphics.ShaderProgram;
import app.wallpaper.sky.CloudWallpaper;
import assets.FrameSet;
import gpu.ShadowGpuGLES20;

/** The renderer thread's contexts, programs, meshes and textures. */
@RunWith(RobolectricTestRunner.class)
public class RendererResourcesTest {
    private Application app;

    @Before
    public void setUp() {
        // The GL shadow's counters and live-buffer set are static, so they are cleared for each
        // test.
        ShadowGpuGLES20.reset();
        app = RuntimeEnvironment.getApplication();
        Engine.init(app);
    }

    @Test
    public void rendererBuildsAllProgramsLoadsWhatTheSceneDrawsAndStops() throws Exception {
        CloudWallpaper cw = new CloudWallpaper();
        // The thread starts, but frames are only expected once a surface is pending and the thread
        // is unpaused.
        RendererThread rt = new RendererThread(cw);
        rt.start();
        try {
            EglSurfaceState surface = new EglSurfaceState();
            surface.holder = new SurfaceView(app).getHolder();
            surface.width = 480;
            surface.height = 800;
            // The surface is handed over through pendingSurface for the thread to adopt.
            rt.pendingSurface.set(surface);
            int start = SceneTest.swaps();
            rt.unpause();
            // Three swaps past the start show that the scene has drawn whole frames.
            SceneTest.await(() -> SceneTest.swaps() >= start + 3);
            // Halting comes before reading the maps that the renderer thread fills.
            SceneTest.halt(rt);

            assertEquals(480, cw.viewportWidth);
            assertEquals(800, cw.viewportHeight);
            assertTrue(ShadowGpuGLES20.drawElementsCount > 0);
            ShaderManager shaders = cw.sceneResources.shaders;
            ShaderProgram def = shaders.programs.get("def");
            // Each named program must exist and be linked from its own shaders, not from def's.
            for (String name : new String[] {"simple", "tint", "scrolltint", "sun", "ufo", "stars", "p_basic"}) {
                ShaderProgram program = shaders.programs.get(name);
                assertNotNull(name, program);
                // a fallback program is linked from def's shaders
                assertNotEquals(name, def.fragmentShader, program.fragmentShader);
            }
            assertTrue(cw.sceneResources.meshes.meshes.containsKey("plane_16x16"));
            // The moon texture is named after the current moon phase, so it is looked up the same
            // way.
            assertTrue(cw.sceneResources.textures.textures.keySet().containsAll(Arrays.asList("cloud_0", "cloud_1",
                    "cloud_2", "cloud_3", "light_glow", "light_band", "sun", "sun_blend",
                    "moon_" + cw.skyState.getMoonPhase())));
        } finally {
            // The flag is set before unpausing, so a paused thread wakes and sees it; the join
            // gives up after 5 seconds.
            rt.stopRequested = true;
            rt.unpause();
            rt.join(5000);
        }
        assertFalse(rt.isAlive());
        // After stopping, meshes and textures are gone, and only def is left among the programs.
        assertTrue(cw.sceneResources.meshes.meshes.isEmpty());
        assertTrue(cw.sceneResources.textures.textures.isEmpty());
        assertEquals(Collections.singleton("def"), cw.sceneResources.shaders.programs.keySet());
    }

    @Test
    public void meshIsLoadedOnceUntilReleased() {
        FrameSet meshes = new FrameSet();
        // getMesh returns the cached mesh for a name until releaseAll, after which a new object is
        // loaded.
        Mesh mesh = meshes.getMesh("ufo");
        assertSame(mesh, meshes.getMesh("ufo"));
        meshes.releaseAll();
        assertTrue(meshes.meshes.isEmpty());
        assertNotSame(mesh, meshes.getMesh("ufo"));
    }

    @Test
    public void meshWithColoursAndSkinReleasesEveryBuffer() {
        // This one-vertex model has normals, texture coordinates, colours and skin data; uploading
        // it leaves seven live buffers, and release must delete every one of them.
        String model = String.join("\n", "vertex 1", "v 0 0 0", "normal 1", "n 0 0 1", "tc 1", "t 0 0",
                "color 1", "c 255 0 0 255", "skindata 1", "s 0 0 0 0 255 0 0 0", "winding 1", "w 0 0 0");
        Mesh mesh = new Mesh();
        mesh.upload(Mesh.parseModel(new ByteArrayInputStream(model.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(7, ShadowGpuGLES20.liveBuffers.size());
        mesh.release();
        assertEquals(Collections.emptySet(), ShadowGpuGLES20.liveBuffers);
    }

    @Test
    public void surfaceReleasedWhileTheRendererAdoptsItIsNotKept() throws Exception {
        RendererThread rt = new RendererThread(new CloudWallpaper());
        EglSurfaceState surface = new EglSurfaceState();
        Thread release = new Thread(() -> rt.releaseSurface(surface));
        // Holding surfaceLock mimics the renderer adopting the surface, so releaseSurface has to
        // wait for the lock.
        synchronized (rt.surfaceLock) { // the renderer is adopting the surface
            release.start();
            // Waits until the release thread is blocked on the lock, or has already ended.
            SceneTest.await(() -> release.getState() == Thread.State.BLOCKED || !release.isAlive());
            rt.surface = surface;
        }
        release.join(5000);
        // The release ran after the adoption and cleared the adopted surface.
        assertNull(rt.surface);
    }

    @Test
    public void programInUseIsRebuiltAfterRelease() {
        ShaderManager shaders = new ShaderManager();
        shaders.createProgram("simple", "simple_vs", "simple_ps");
        // The program is fetched before releaseAll, and after it is created again, getProgram must
        // return the new map entry, not the released one.
        shaders.getProgram("simple");
        shaders.releaseAll();
        shaders.createProgram("simple", "simple_vs", "simple_ps");
        assertSame(shaders.programs.get("simple"), shaders.getProgram("simple"));
    }

    @Test
    public void missingShaderFallsBackToDef() {
        ShaderManager shaders = new ShaderManager();
        // A program missing both shaders and one missing only its fragment shader both take def's
        // vertex and fragment shaders.
        shaders.createProgram("missing", "no_such_vs", "no_such_ps");
        shaders.createProgram("half", "simple_vs", "no_such_ps");
        ShaderProgram def = shaders.programs.get("def");
        for (String name : new String[] {"missing", "half"}) {
            ShaderProgram program = shaders.programs.get(name);
            assertEquals(name, def.vertexShader, program.vertexShader);
            assertEquals(name, def.fragmentShader, program.fragmentShader);
        }
    }
}
