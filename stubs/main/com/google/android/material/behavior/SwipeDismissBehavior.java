// Stand-in for Material's SwipeDismissBehavior (Material keeps the fields that the app's callback reads package-private);
// written for this project from the app's callers, holding only the members they use plus a small drag helper to drive them.
package com.google.android.material.behavior;

import android.view.View;

import androidx.customview.widget.ViewDragHelper;

import swipe.SwipeDismissCallback;

public class SwipeDismissBehavior {
    /** Swipe directions for swipeDirection. */
    public static final int SWIPE_DIRECTION_END_ONLY = 0;
    public static final int SWIPE_DIRECTION_START_ONLY = 1;
    public static final int SWIPE_DIRECTION_ANY = 2;

    /** The drag helper, driving the app's SwipeDismissCallback. */
    public DragHelper viewDragHelper;
    /** Raised by the callback while it asks the parent not to intercept touches. */
    public boolean requestingDisallowInterceptTouchEvent;
    /** Swipe direction: 0 end only, 1 start only, 2 any. */
    public int swipeDirection = SWIPE_DIRECTION_ANY;
    /** Distance, as a fraction of the view's width, where fading starts. */
    public float alphaStartSwipeDistance = 0.1f;
    /** Distance, as a fraction of the view's width, where the view is fully faded. */
    public float alphaEndSwipeDistance = 0.6f;

    public SwipeDismissBehavior() {
        viewDragHelper = new DragHelper(new SwipeDismissCallback(this));
    }

    /** Whether this view may be swiped: any view may. */
    public boolean canSwipeDismissView(View view) {
        return true;
    }

    /** Moves one captured view for a drag callback: capture, drag, release, then settle step by step. */
    public static final class DragHelper {
        public static final int STATE_IDLE = 0;
        public static final int STATE_DRAGGING = 1;
        public static final int STATE_SETTLING = 2;
        /** Pixels the view moves per settling step, on each axis. */
        public static final int SETTLE_STEP = 50;

        public final ViewDragHelper.Callback callback;
        private View captured;
        private int pointerId = -1;
        private int state = STATE_IDLE;
        private int targetLeft;
        private int targetTop;

        public DragHelper(ViewDragHelper.Callback callback) {
            this.callback = callback;
        }

        /** Captures the view for the pointer if the callback allows it; true if captured. */
        public boolean tryCapture(View view, int pointerId) {
            if (view == captured && pointerId == this.pointerId) {
                return true;
            }
            if (!callback.tryCaptureView(view, pointerId)) {
                return false;
            }
            captured = view;
            this.pointerId = pointerId;
            callback.onViewCaptured(view, pointerId);
            setState(STATE_DRAGGING);
            return true;
        }

        /** Moves the captured view dx pixels sideways, as clamped by the callback. */
        public void drag(int dx) {
            if (state != STATE_DRAGGING) {
                throw new IllegalStateException("no view is being dragged");
            }
            moveTo(callback.clampViewPositionHorizontal(captured, captured.getLeft() + dx, dx), callback.clampViewPositionVertical(captured, captured.getTop(), 0));
        }

        /** Lets go of the captured view; the callback may start settling it through settleCapturedViewAt. */
        public void release(float xvel, float yvel) {
            if (state != STATE_DRAGGING) {
                throw new IllegalStateException("no view is being dragged");
            }
            callback.onViewReleased(captured, xvel, yvel);
            if (state == STATE_DRAGGING) {
                finish();
            }
        }

        /** Starts settling the captured view at (left, top); true while it is not there yet. */
        public boolean settleCapturedViewAt(int left, int top) {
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
            callback.onViewPositionChanged(captured, left, top, dx, dy);
        }

        private void finish() {
            captured = null;
            pointerId = -1;
            setState(STATE_IDLE);
        }

        private void setState(int newState) {
            if (state != newState) {
                state = newState;
                callback.onViewDragStateChanged(newState);
            }
        }
    }

    /** Moves the released view one step per animation frame until its drag helper has settled it. */
    public static final class SettleRunnable implements Runnable {
        public final SwipeDismissBehavior behavior;
        public final View view;
        public final boolean dismiss;

        public SettleRunnable(SwipeDismissBehavior behavior, View view, boolean dismiss) {
            this.behavior = behavior;
            this.view = view;
            this.dismiss = dismiss;
        }

        @Override
        public void run() {
            if (behavior.viewDragHelper != null && behavior.viewDragHelper.continueSettling()) {
                view.postOnAnimation(this);
            }
        }
    }
}
