// Stand-in for the outside settle runnable C.a_2 posted by swipe.SwipeDismissCallback; written for this project.
package C;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/** Moves the released view one step per animation frame until its drag helper has settled it. */
public final class a_2 implements Runnable {
    public final SwipeDismissBehavior behavior;
    public final View view;
    public final boolean dismiss;

    public a_2(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        if (behavior.a != null && behavior.a.continueSettling()) {
            view.postOnAnimation(this);
        }
    }
}
