/*
 * Static helpers that animate a View's scale and Z translation together as a press-style feedback
 * effect. playPopUp enlarges the view by 10 percent and raises it, and playShrinkBack reverses the
 * scale and moves it to a second height. Both build two scale animators and one elevation
 * animator, then start them as a single set.
 */
package com.bravovio.account.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bravovio.account.AdStatsReporter;

public class AnimationUtils2 {
    /**
     * Starts from a fixed 1.1 scale rather than the view's current scale, so a view that was never
     * popped jumps to 1.1 and then eases down over 660 ms.
     */
    public static void playShrinkBack(Context context, View view) {
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1.0f);
        scaleYAnim.setInterpolator(new DecelerateInterpolator());
        scaleYAnim.setDuration(660);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1.0f);
        scaleXAnim.setInterpolator(new DecelerateInterpolator());
        scaleXAnim.setDuration(660);
        // The target Z comes from a dimension resource referenced through AdStatsReporter,
        // resolved to pixels for the current screen density.
        Animator elevationAnim = createElevationAnimator(view, context.getResources().getDimension(AdStatsReporter.ELEVATION_SHRINK ));
        playAnimators(scaleYAnim, scaleXAnim, elevationAnim);
    }

    public static void playPopUp(Context context, View view) {
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f);
        scaleYAnim.setInterpolator(new DecelerateInterpolator());
        scaleYAnim.setDuration(660);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.1f);
        scaleXAnim.setInterpolator(new DecelerateInterpolator());
        scaleXAnim.setDuration(660);
        Animator elevationAnim = createElevationAnimator(view, context.getResources().getDimension(AdStatsReporter.ELEVATION_POP ));
        playAnimators(scaleYAnim, scaleXAnim, elevationAnim);
    }

    /**
     * Only the end value is given, so the animation runs from the view's current translationZ to
     * the target. It lasts 270 ms, which is shorter than the 660 ms scale animations, so the view
     * settles its height first.
     */
    public static Animator createElevationAnimator(View target, float elevation) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationZ", elevation);
        animator.setDuration(270);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * The set ends when its longest member ends, which is 660 ms for both effects above.
     */
    public static void playAnimators(Animator... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }
}
