// Stand-in for Material's SwipeDismissBehavior (Material is not on Maven Central); written for this project
// from the app's callers, holding only the members they use plus a small drag helper to drive them.
package com.google.android.material.behavior;

import android.view.View;

import swipe.SwipeDismissCallback;

public class SwipeDismissBehavior {
    /** Swipe directions for d. */
    public static final int SWIPE_DIRECTION_END_ONLY = 0;
    public static final int SWIPE_DIRECTION_START_ONLY = 1;
    public static final int SWIPE_DIRECTION_ANY = 2;

    /** The drag helper, driving the app's SwipeDismissCallback. */
    public DragHelper a;
    /** Raised by the callback while it asks the parent not to intercept touches. */
    public boolean c;
    /** Swipe direction: 0 end only, 1 start only, 2 any. */
    public int d = SWIPE_DIRECTION_ANY;
    /** Distance, as a fraction of the view's width, where fading starts. */
    public float e = 0.1f;
    /** Distance, as a fraction of the view's width, where the view is fully faded. */
    public float f = 0.6f;

    public SwipeDismissBehavior() {
        a = new DragHelper(new SwipeDismissCallback(this));
    }

    /** Whether this view may be swiped: any view may. */
    public boolean r(View view) {
        return true;
    }

    /** Moves one captured view for a drag callback: capture, drag, release, then settle step by step. */
    public static final class DragHelper {
        public static final int STATE_IDLE = 0;
        public static final int STATE_DRAGGING = 1;
        public static final int STATE_SETTLING = 2;
        /** Pixels the view moves per settling step, on each axis. */
        public static final int SETTLE_STEP = 50;

        public final A.a_2 callback;
        private View captured;
        private int pointerId = -1;
        private int state = STATE_IDLE;
        private int targetLeft;
        private int targetTop;

        public DragHelper(A.a_2 callback) {
            this.callback = callback;
        }

        /** Captures the view for the pointer if the callback allows it; true if captured. */
        public boolean tryCapture(View view, int pointerId) {
            if (view == captured && pointerId == this.pointerId) {
                return true;
            }
            if (!callback.b0(view, pointerId)) {
                return false;
            }
            captured = view;
            this.pointerId = pointerId;
            callback.I(view, pointerId);
            setState(STATE_DRAGGING);
            return true;
        }

        /** Moves the captured view dx pixels sideways, as clamped by the callback. */
        public void drag(int dx) {
            if (state != STATE_DRAGGING) {
                throw new IllegalStateException("no view is being dragged");
            }
            moveTo(callback.l(captured, captured.getLeft() + dx), callback.m(captured, captured.getTop()));
        }

        /** Lets go of the captured view; the callback may start settling it through o. */
        public void release(float xvel, float yvel) {
            if (state != STATE_DRAGGING) {
                throw new IllegalStateException("no view is being dragged");
            }
            callback.L(captured, xvel, yvel);
            if (state == STATE_DRAGGING) {
                finish();
            }
        }

        /** Starts settling the captured view at (left, top); true while it is not there yet. */
        public boolean o(int left, int top) {
            if (captured == null) {
                throw new IllegalStateException("no captured view to settle");
            }
            targetLeft = left;
            targetTop = top;
            if (captured.getLeft() == left && captured.getTop() == top) {
                finish();
                return false;
            }
            setState(STATE_SETTLING);
            return true;
        }

        /** Moves the settling view one step toward its target; true while it is still moving. */
        public boolean continueSettling() {
            if (state != STATE_SETTLING) {
                return false;
            }
            moveTo(stepToward(captured.getLeft(), targetLeft), stepToward(captured.getTop(), targetTop));
            if (captured.getLeft() == targetLeft && captured.getTop() == targetTop) {
                finish();
                return false;
            }
            return true;
        }

        private static int stepToward(int from, int to) {
            return from + Math.max(-SETTLE_STEP, Math.min(SETTLE_STEP, to - from));
        }

        private void moveTo(int left, int top) {
            int dx = left - captured.getLeft();
            int dy = top - captured.getTop();
            if (dx == 0 && dy == 0) {
                return;
            }
            captured.offsetLeftAndRight(dx);
            captured.offsetTopAndBottom(dy);
            callback.K(captured, left, top);
        }

        private void finish() {
            captured = null;
            pointerId = -1;
            setState(STATE_IDLE);
        }

        private void setState(int newState) {
            if (state != newState) {
                state = newState;
                callback.J(newState);
            }
        }
    }
}
