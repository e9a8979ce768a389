/*
 * Drives SwipeDismissBehavior's drag helper directly on a 200 px view inside a real activity
 * layout. It covers capture, fading with drag distance, settling on release by distance or by
 * fling, and clamping to the allowed side. The parent layout records whether a disallow-intercept
 * request arrived while the behaviour's requesting flag was set. Each settle animation is finished
 * by idling the main looper.
 */
package swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissCallbackTest {
    /**
     * Each test instance gets a fresh behaviour, so capture and direction state never leak between
     * tests.
     */
    private final SwipeDismissBehavior behavior = new SwipeDismissBehavior();
    private final SwipeDismissBehavior.DragHelper helper = behavior.viewDragHelper;
    private View view; // 200 px wide: fading runs from 20 px (e 0.1) to 120 px (f 0.6)
    private boolean disallowedWhileRaised;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                // This is true only if the request came while the flag was set, which lets the
                // first test check that the flag is raised during the call and lowered after it.
                disallowedWhileRaised = disallow && behavior.requestingDisallowInterceptTouchEvent;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        view = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(parent);
        // Idling the looper runs layout, so the view starts at left 0 with its 200 px width.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Captures with pointer 1, drags by dx, releases, and runs animation frames until settled. */
    private int swipe(int mode, int dx, float xvel) {
        behavior.swipeDirection = mode;
        // Moves the view back to left 0, since the previous swipe may have left it settled off to
        // one side.
        view.offsetLeftAndRight(-view.getLeft());
        assertTrue(helper.tryCapture(view, 1));
        helper.drag(dx);
        helper.release(xvel, 0);
        // One second of looper time lets the settle animation run to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return view.getLeft();
    }

    @Test
    public void swipePastHalfFadesAndSlidesTheViewOneWidthOff() {
        assertTrue(helper.tryCapture(view, 1));
        assertTrue(disallowedWhileRaised);
        assertFalse(behavior.requestingDisallowInterceptTouchEvent);
        // A second pointer cannot capture the view while pointer 1 holds it.
        assertFalse(helper.tryCapture(view, 2));
        helper.drag(70);
        // 70 px is 50 px into the 20–120 fade range, and 50 / 100 = 0.5, so alpha is 0.5.
        assertEquals(0.5f, view.getAlpha(), 1e-6f);
        helper.drag(40);
        helper.release(0, 0);
        // Release starts a settle but does not move the view; it stays at 110 until the looper
        // runs.
        assertEquals(110, view.getLeft());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 110 px is past half of 200, so the view settles one full width off, at 200.
        assertEquals(200, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);
        // Once the view has settled, the drag is over and another pointer can capture.
        assertTrue(helper.tryCapture(view, 2));
    }

    @Test
    public void releaseSettlesByDistanceOrByAFlingInTheAllowedDirection() {
        // 99 px is under half the width, so the view returns to 0 with full alpha; −100 px reaches
        // exactly half and goes off to the left.
        assertEquals(0, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_ANY, 99, 0));
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(-200, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_ANY, -100, 0));
        // With END_ONLY, a +500 fling dismisses the view after only 10 px, while a −500 fling
        // brings it back from 150 px even though that is past half.
        assertEquals(200, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_END_ONLY, 10, 500));
        assertEquals(0, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_END_ONLY, 150, -500));
        // START_ONLY mirrors the END_ONLY cases to the left.
        assertEquals(-200, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_START_ONLY, -10, -500));
        assertEquals(0, swipe(SwipeDismissBehavior.SWIPE_DIRECTION_START_ONLY, -150, 500));
    }

    @Test
    public void dragsAreClampedToOneWidthOnTheAllowedSide() {
        behavior.swipeDirection = SwipeDismissBehavior.SWIPE_DIRECTION_END_ONLY;
        helper.tryCapture(view, 1);
        // With END_ONLY, a leftward drag is clamped at 0, a 500 px drag stops at one width (200),
        // and the top never moves.
        helper.drag(-80);
        assertEquals(0, view.getLeft());
        helper.drag(500);
        assertEquals(200, view.getLeft());
        assertEquals(0, view.getTop());
    }
}
