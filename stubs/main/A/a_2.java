// Stand-in for the outside drag-callback base class A.a_2 that swipe.SwipeDismissCallback extends; written for this project.
package A;

import android.view.View;

/** Callback of a drag helper: it decides what may be captured and where the view may go. */
public abstract class a_2 {
    /** Try to capture: true if the pointer may take the view. */
    public abstract boolean b0(View view, int pointerId);

    /** The view has been captured by the pointer. */
    public void I(View view, int pointerId) {
    }

    /** The drag state changed (0 idle, 1 dragging, 2 settling). */
    public void J(int state) {
    }

    /** The view moved to the given position. */
    public void K(View view, int left, int top) {
    }

    /** The pointer let go of the view with the given velocities. */
    public void L(View view, float xvel, float yvel) {
    }

    /** Clamps a proposed left edge. */
    public int l(View view, int left) {
        return 0;
    }

    /** Clamps a proposed top edge. */
    public int m(View view, int top) {
        return 0;
    }

    /** The horizontal range the view can be dragged over. */
    public int x(View view) {
        return 0;
    }
}
