/*
 * Runs DreamService against a window taken from an activity. Attaching puts the GL view inside a
 * TransparentLayout. Starting the dream unpauses its renderer thread, and a fake surface lets that
 * thread draw frames, which are counted as buffer swaps. Stopping the dream pauses the thread, and
 * detaching ends it and clears glView, so the calls go in that order.
 */
package valrarix.clouds;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import app.cloud.graphics.RendererThread;
import app.cloud.graphics.TransparentLayout;
import gpu.ShadowGpuGLES20;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DreamServiceTest {
    @Test
    public void dreamDrawsTheSkyAndStopsTheRenderer() throws Exception {
        // The GL shadow keeps static counters, so they are reset to count only this test's draws.
        ShadowGpuGLES20.reset();
        DreamService dream = Robolectric.buildService(DreamService.class).create().get();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the dream's mWindow to the activity's window makes the content added on attach
        // land in that activity, where android.R.id.content finds it.
        ReflectionHelpers.setField(dream, "mWindow", host.getWindow());
        dream.onAttachedToWindow();
        ViewGroup content = host.findViewById(android.R.id.content);
        TransparentLayout layout = (TransparentLayout) content.getChildAt(0);
        assertSame(dream.glView, layout.getChildAt(0));
        RendererThread renderer = dream.glView.renderer;
        try {
            dream.onDreamingStarted();
            assertTrue(renderer.isAlive());
            assertFalse(renderer.paused);
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((ShadowSurfaceView) Shadow.extract(dream.glView)).getFakeSurfaceHolder();
            // Robolectric creates no real surface, so the callbacks are fired by hand: creation
            // first, then a 480×800 size change.
            for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
            int before = SceneTest.swaps();
            // Waiting for more than two swaps past the baseline shows that frames keep coming, not
            // just one leftover.
            SceneTest.await(() -> SceneTest.swaps() > before + 2);
            assertTrue(ShadowGpuGLES20.drawElementsCount > 0);

            dream.onDreamingStopped();
            assertTrue(renderer.paused);
            // Once paused, the renderer thread is expected to park in WAITING.
            SceneTest.await(() -> renderer.getState() == Thread.State.WAITING);
        } finally {
            // Detaching in finally stops the renderer thread even when an assertion above has
            // failed.
            dream.onDetachedFromWindow();
        }
        assertFalse(renderer.isAlive());
        assertNull(dream.glView);
    }
}
