/*
 * Exercises ThingManager's fixed array of things. It covers adding into free slots, logging when
 * the array is full, counting by name, filling a caller's array, removing by name, clearing dead
 * things during update, and sorting by depth. Each test sets the array length itself, so the full
 * and partly empty cases stay small.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Robolectric because a full array is logged through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class ThingManagerTest {
    private static Thing thing(String name, float y) {
        // An empty anonymous subclass is enough here, since the manager only reads the fields set
        // below and the dead and age fields.
        Thing thing = new Thing() { };
        // A distinct String object makes countByName and removeByName pass only if they compare
        // names by content.
        thing.name = name == null ? null : new String(name); // not the interned literal
        thing.position.y = y;
        return thing;
    }

    @Test
    public void managerAddsCountsFindsRemovesAndClearsDeadThings() {
        ThingManager manager = new ThingManager();
        manager.things = new Thing[3];
        Thing cloud1 = thing("cloud", 0), balloon = thing("balloon", 0), cloud2 = thing("cloud", 0);
        manager.add(cloud1);
        manager.add(balloon);
        manager.add(cloud2);
        // The array has three slots, so this fourth add is dropped and a line containing "out of
        // space" is logged under the "KF Engine" tag.
        manager.add(thing("extra", 0));
        assertArrayEquals(new Thing[] {cloud1, balloon, cloud2}, manager.things);
        assertTrue(ShadowLog.getLogsForTag("KF Engine").stream().anyMatch(l -> l.msg.contains("out of space")));
        assertEquals(2, manager.countByName("cloud"));

        // The array is prefilled with cloud1 to show that fillBalloons rewrites every slot: the
        // one balloon goes first and the remaining slot becomes null.
        Thing[] balloons = {cloud1, cloud1};
        manager.fillBalloons(balloons);
        assertArrayEquals(new Thing[] {balloon, null}, balloons);

        // Both clouds are nulled in place and size falls from 3 to 2, because the dropped extra
        // was never counted.
        manager.removeByName("cloud");
        assertArrayEquals(new Thing[] {null, balloon, null}, manager.things);
        assertEquals(2, manager.size);
        Thing sun = thing("sun", 0);
        // The new thing takes the first null slot, index 0, rather than going after the balloon.
        manager.add(sun);
        assertArrayEquals(new Thing[] {sun, balloon, null}, manager.things);

        balloon.dead = true;
        // A dead thing is no longer counted, even before update clears its slot.
        assertEquals(0, manager.countByName("balloon"));
        // Update adds dt to each live thing's age and nulls dead slots, so size goes from 2 to 1
        // and sun.age becomes 0.5.
        manager.update(0.5f);
        assertArrayEquals(new Thing[] {sun, null, null}, manager.things);
        assertEquals(1, manager.size);
        assertEquals(0.5f, sun.age, 0f);
    }

    @Test
    public void sortByDepthOrdersFarthestFirst() {
        ThingManager manager = new ThingManager();
        manager.things = new Thing[4];
        Thing near = thing("a", 1), middle = thing("b", 2), far = thing("c", 3);
        manager.add(near);
        manager.add(middle);
        manager.add(far);
        // With the identity matrix, the thing with the larger y comes first here (3, then 2, then
        // 1), and the empty slot stays last.
        manager.sortByDepth(new Matrix4());
        assertArrayEquals(new Thing[] {far, middle, near, null}, manager.things);
    }
}
