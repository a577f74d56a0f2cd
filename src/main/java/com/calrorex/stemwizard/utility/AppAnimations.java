package com.calrorex.stemwizard.utility;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Circular reveals; each leaves the view shown, and without the animation where the view is not
 * yet on screen or the platform has none.
 */
public class AppAnimations {

    /**
     * Reveals the view from its centre.
     */
    public static void animateRevealShow(View view) {
        reveal(view, view.getWidth() / 2, view.getHeight() / 2, 600);
    }

    /**
     * Reveals the view from its bottom-right corner, where a floating button sits.
     */
    public static void showFabCircularRevealView(View view) {
        reveal(view, view.getWidth(), view.getHeight(), 400);
    }

    private static void reveal(View view, int centerX, int centerY, long duration) {
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && view.isAttachedToWindow()) {
            float radius = (float) Math.hypot(Math.max(centerX, view.getWidth() - centerX),
                    Math.max(centerY, view.getHeight() - centerY));
            Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, radius);
            animator.setDuration(duration);
            animator.start();
        }
    }
}
