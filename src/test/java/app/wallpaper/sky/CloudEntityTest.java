/*
 * Follows a touched cloud through its confetti burst to its death. After onInit and one update,
 * the cloud's particle batch holds six live particles coloured from the static sky colour. All
 * four colour components fade together over later updates, and the cloud is marked dead only once
 * every particle has died. The sky colour is static and shared, so it is restored after each test.
 */
package app.wallpaper.sky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.cloud.graphics.ColorTween;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class CloudEntityTest {
    @After
    public void restoreSky() {
        // Puts back the static sky colour that the test changes, so other tests see white again.
        CloudWallpaper.skyColor.set(1, 1, 1, 1);
    }

    /**
     * Checks that activeCount agrees with the particles' alive flags, and that every live particle
     * has exactly the given colour.
     */
    private static void assertLiveConfetti(ParticleBatch burst, float r, float g, float b, float a) {
        assertEquals(6, burst.activeCount);
        assertEquals(6, Arrays.stream(burst.particles).filter(p -> p.alive).count());
        for (ColorTween p : burst.particles) {
            if (p.alive) {
                assertArrayEquals(new float[] {r, g, b, a}, new float[] {p.color.x, p.color.y, p.color.z, p.color.w}, 1e-6f);
            }
        }
    }

    @Test
    public void touchedCloudBurstsIntoConfettiFadingFromTheSkyColourThenDies() {
        CloudWallpaper.skyColor.set(0.2f, 0.4f, 0.8f, 1f);
        CloudEntity cloud = new CloudEntity(); // as CloudWallpaper.rebuildClouds makes one
        cloud.name = "cloud";
        cloud.meshName = "plane_16x16";
        cloud.textureName = "tint";
        cloud.effectName = "cloud_1";
        cloud.color = new Vector4(1, 1, 1, 1);
        cloud.velocity = new Vector3();
        // State 1 is the touched state this test follows.
        cloud.state = 1;
        cloud.age = 2;

        cloud.onInit();
        cloud.update(0.25f);
        ParticleBatch burst = cloud.emitter;
        assertLiveConfetti(burst, 0.2f, 0.4f, 0.8f, 1f);
        // A second onInit must keep the existing batch rather than build a new one.
        cloud.onInit();
        assertSame(burst, cloud.emitter);

        cloud.update(0.25f);
        cloud.update(0.25f);
        // After 0.75 s of updates every component is half its start value: 0.2 becomes 0.1 and
        // alpha 1 becomes 0.5.
        assertLiveConfetti(burst, 0.1f, 0.2f, 0.4f, 0.5f);
        cloud.update(0.25f);
        cloud.update(0.25f);
        // After 1.25 s the colour reaches zero, yet the particles are still alive.
        assertLiveConfetti(burst, 0f, 0f, 0f, 0f);
        // The cloud outlives its fully faded particles until the next update.
        assertFalse(cloud.dead);

        // At 1.5 s all particles die, and only then is the cloud marked dead.
        cloud.update(0.25f);
        assertEquals(0, burst.activeCount);
        assertTrue(Arrays.stream(burst.particles).noneMatch(p -> p.alive));
        assertTrue(cloud.dead);
    }
}
