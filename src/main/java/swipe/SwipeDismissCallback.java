package swipe;

import android.view.View;
import android.view.ViewParent;

import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * Drag callback for a SwipeDismissBehavior: it clamps horizontal drags, fades the view with
 * distance, and on release either slides it off by one width or returns it to where it started.
 */
public final class SwipeDismissCallback extends ViewDragHelper.Callback {
    public final SwipeDismissBehavior behavior;
    public int activePointer;
    public int originalLeft;

    public SwipeDismissCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
        // -1 means no pointer holds the view, so tryCaptureView accepts any pointer.
        activePointer = -1;
    }

    // Remembers the capturing pointer and where the view started.
    @Override
    public final void onViewCaptured(View view, int pointerId) {
        activePointer = pointerId;
        originalLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The flag is raised only for the duration of the parent call.
            behavior.requestingDisallowInterceptTouchEvent = true;
            parent.requestDisallowInterceptTouchEvent(true);
            behavior.requestingDisallowInterceptTouchEvent = false;
        }
    }

    // Fades the view out as it is dragged away from its starting position.
    @Override
    public final void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
        float startAlphaSwipeDistance = child.getWidth() * this.behavior.alphaStartSwipeDistance;
        float endAlphaSwipeDistance = child.getWidth() * this.behavior.alphaEndSwipeDistance;
        // With a start distance of 20 px and an end distance of 100 px, a 60 px drag gives alpha 1
        // - 40/80 = 0.5.
        float distance = Math.abs(left - this.originalLeft);
        if (distance <= startAlphaSwipeDistance) {
            child.setAlpha(1.0f);
        } else if (distance >= endAlphaSwipeDistance) {
            child.setAlpha(0.0f);
        } else {
            // Reached only when start < distance < end, so the divisor is always positive.
            float alpha = Math.min(Math.max(0.0f, 1.0F - ((distance - startAlphaSwipeDistance) / (endAlphaSwipeDistance - startAlphaSwipeDistance))), 1.0f);
            child.setAlpha(alpha);
        }
    }

    // Decides whether the released view is dismissed and settles it accordingly.
    @Override
    public final void onViewReleased(View child, float xvel, float yvel) {
        int targetLeft;
        boolean dismiss = false;
        // Released, so the next capture may come from any pointer.
        this.activePointer = -1;
        int childWidth = child.getWidth();
        // A fling decides by direction alone; with no horizontal velocity the view must have moved
        // at least half its width, e.g. 100 px for a 200 px view.
        if (xvel != 0.0f) {
            boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int i = this.behavior.swipeDirection;
            // Any direction dismisses any fling; end only, only one toward the end edge (right in
            // LTR, left in RTL); start only, only one toward the start edge.
            if (i == SwipeDismissBehavior.SWIPE_DIRECTION_ANY) {
                dismiss = true;
            } else if (i == SwipeDismissBehavior.SWIPE_DIRECTION_END_ONLY) {
                if (isRtl) {
                    if (xvel < 0.0f) {
                        dismiss = true;
                    }
                } else if (xvel > 0.0f) {
                    dismiss = true;
                }
            } else if (i == SwipeDismissBehavior.SWIPE_DIRECTION_START_ONLY) {
                if (isRtl) {
                    if (xvel > 0.0f) {
                        dismiss = true;
                    }
                } else if (xvel < 0.0f) {
                    dismiss = true;
                }
            }
        } else {
            dismiss = Math.abs((child.getLeft() - originalLeft)) >= Math.round((float) child.getWidth() * 0.5F);
        }
        if (dismiss) {
            int settleLeft;
            // A leftward fling wins over position; otherwise the side the view moved to sets the
            // exit direction.
            if (xvel < 0.0f || child.getLeft() < originalLeft) {
                settleLeft = originalLeft - childWidth;
            } else {
                settleLeft = originalLeft + childWidth;
            }
            targetLeft = settleLeft;
        } else {
            targetLeft = originalLeft;
            dismiss = false;
        }
        // The runnable is posted only when this call returns true.
        if (behavior.viewDragHelper.settleCapturedViewAt(targetLeft, child.getTop())) {
            SwipeDismissBehavior.SettleRunnable settleRunnable = new SwipeDismissBehavior.SettleRunnable(behavior, child, dismiss);
            child.postOnAnimation(settleRunnable);
        }
    }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        // A second pointer cannot take the view while another one holds it.
        if (activePointer == -1 || activePointer == pointerId) {
            return behavior.canSwipeDismissView(child);
        }
        return false;
    }

    // Limits horizontal movement to the allowed swipe direction.
    @Override
    public final int clampViewPositionHorizontal(View child, int left, int dx) {
        boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int min, max;
        // The range is one child width either side of the start, cut to one side for end only and
        // start only with the same RTL mirroring as the release check.
        switch (behavior.swipeDirection) {
        default:
        	min = originalLeft - child.getWidth();
        	max = originalLeft + child.getWidth();
            break;
        case SwipeDismissBehavior.SWIPE_DIRECTION_END_ONLY:
        	if (isRtl) {
        		min = originalLeft - child.getWidth();
        		max = originalLeft;
        		break;
        	} else {
        		min = originalLeft;
        		max = originalLeft + child.getWidth();
        		break;
        	}
        case SwipeDismissBehavior.SWIPE_DIRECTION_START_ONLY:
        	if (isRtl) {
        		min = originalLeft;
        		max = originalLeft + child.getWidth();
        		break;
        	} else {
        		min = originalLeft - child.getWidth();
        		max = originalLeft;
        		break;
        	}
        }
        return Math.min(Math.max(min, left), max);
    }

    @Override
    public final int clampViewPositionVertical(View child, int top, int dy) {
        // Vertical position never changes.
        return child.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View child) {
        return child.getWidth();
    }
}
