package swipe;

import F.N_2;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Field;

/**
 * Drag callback for a SwipeDismissBehavior: it clamps horizontal drags, fades the view with
 * distance, and on release either slides it off by one width or returns it to where it started.
 */
public final class SwipeDismissCallback extends A.a_2 {
    public final SwipeDismissBehavior behavior;
    public int activePointer;
    public int originalLeft;

    public SwipeDismissCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
        // -1 means no pointer holds the view, so b0 accepts any pointer.
        activePointer = -1;
    }

    // Remembers the capturing pointer and where the view started.
    @Override
    public final void I(View view, int pointerId) {
        activePointer = pointerId;
        originalLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The flag is raised only for the duration of the parent call.
            behavior.c = true;
            parent.requestDisallowInterceptTouchEvent(true);
            behavior.c = false;
        }
    }

    @Override
    public final void J(int state) {
        this.behavior.getClass();
    }

    // Fades the view out as it is dragged away from its starting position.
    @Override
    public final void K(View child, int left, int top) {
        float startAlphaSwipeDistance = child.getWidth() * this.behavior.e;
        float endAlphaSwipeDistance = child.getWidth() * this.behavior.f;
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
    public final void L(View child, float xvel, float yvel) {
        int targetLeft;
        boolean dismiss = false;
        // Released, so the next capture may come from any pointer.
        this.activePointer = -1;
        int childWidth = child.getWidth();
        // A fling decides by direction alone; with no horizontal velocity the view must have moved
        // at least half its width, e.g. 100 px for a 200 px view.
        if (xvel != 0.0f) {
            Field field = N_2.a;
            
            boolean isRtl = child.getLayoutDirection() == 1;
            int i = this.behavior.d;
            // Mode 2 dismisses any fling; mode 0 only one toward the end edge (right in LTR, left
            // in RTL); mode 1 only one toward the start edge.
            if (i == 2) {
                dismiss = true;
            } else if (i == 0) {
                if (isRtl) {
                    if (xvel < 0.0f) {
                        dismiss = true;
                    }
                } else if (xvel > 0.0f) {
                    dismiss = true;
                }
            } else if (i == 1) {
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
        if (behavior.a.o(targetLeft, child.getTop())) {
            C.a_2 settleRunnable = new C.a_2(behavior, child, dismiss);
            Field field = N_2.a;
            
            child.postOnAnimation(settleRunnable);
        }
    }

    @Override
    public final boolean b0(View child, int pointerId) {
        // A second pointer cannot take the view while another one holds it.
        if (activePointer == -1 || activePointer == pointerId) {
            return behavior.r(child);
        }
        return false;
    }

    // Limits horizontal movement to the allowed swipe direction.
    @Override
    public final int l(View child, int left) {
        Field field = N_2.a;
        
        boolean isRtl = child.getLayoutDirection() == 1;
        int min, max;
        // The range is one child width either side of the start, cut to one side for modes 0 and 1
        // with the same RTL mirroring as the release check.
        switch (behavior.d) {
        default:
        	min = originalLeft - child.getWidth();
        	max = originalLeft + child.getWidth();
            break;
        case 0:
        	if (isRtl) {
        		min = originalLeft - child.getWidth();
        		max = originalLeft;
        		break;
        	} else {
        		min = originalLeft;
        		max = originalLeft + child.getWidth();
        		break;
        	}
        case 1:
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
    public final int m(View child, int top) {
        // Vertical position never changes.
        return child.getTop();
    }

    @Override
    public final int x(View child) {
        return child.getWidth();
    }
}
