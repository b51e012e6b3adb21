/*
 * Coordinator behaviour that hides a FloatingActionMenu while content scrolls down and shows it
 * again when content scrolls up. The overridden onStartNestedScroll and onNestedScroll cast the
 * child to FloatingActionMenu and hand off to acceptNestedScroll and handleNestedScroll, so it
 * must be attached only to that view type. hide and show animate scale and alpha together, and the
 * animating flag set by the hide listener keeps repeated downward scrolls from restarting a
 * running hide.
 */
package com.zalnezo.android.simcardmgr.custom;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.github.clans.fab.FloatingActionMenu;

public class ScrollFAMBehaviour extends CoordinatorLayout.Behavior {
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True only between the start and the end or cancel of a hide animation; show never sets it.
     */
    private boolean animating = false;

    /**
     * Both constructors do nothing; the two-argument form lets the behaviour be named in a layout
     * attribute.
     */
    public ScrollFAMBehaviour(Context context) {

    }

    public ScrollFAMBehaviour(Context context, AttributeSet attrs) {

    }

    /**
     * The menu becomes GONE only in onAnimationEnd, so it stays VISIBLE while fading, which is why
     * handleNestedScroll also checks animating; a cancelled hide leaves it VISIBLE at partial
     * scale.
     */
    private void hide(final FloatingActionMenu menu) {
        ViewCompat.animate(menu).scaleX(0.0f)
                .scaleY(0.0f).alpha(0.0f)
                .setInterpolator(interpolator).withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationCancel(View view) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        animating = false;
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(View view) {
                        animating = true;
                    }
                }).start();
    }

    /**
     * Visibility is set first so the view draws while scaling up. The animator is shared per view,
     * so passing null clears the hide listener and a finished show cannot set GONE.
     */
    private void show(final FloatingActionMenu menu) {
        menu.setVisibility(View.VISIBLE);
        ViewCompat.animate(menu).scaleX(1.0f)
                .scaleY(1.0f).alpha(1.0f)
                .setInterpolator(interpolator).withLayer()
                .setListener(null).start();
    }


    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionMenu child,
                                   View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only dyConsumed is used: for example 12 on a visible, idle menu hides it, and a negative
        // value shows it once it is GONE. During a hide the menu is still VISIBLE, so an upward
        // scroll does nothing until the hide ends.
        if (dyConsumed > 0 && !animating && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            show(child);
        }
    }

    public boolean acceptNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionMenu child,
                                      View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts only when the axes value equals vertical exactly; any other value defers to the
        // base behaviour.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, (FloatingActionMenu) child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return acceptNestedScroll(coordinatorLayout, (FloatingActionMenu) child, directTargetChild, target, nestedScrollAxes);
    }
}
