package com.melvilia.gamesdk.pro.util;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * desc: 动画工具类。
 */
public class AnimUtils {

    /**
     * A one-second swing of the view around its centre, not started; the caller sets the repeat
     * count and starts it.
     */
    public static ObjectAnimator createRotateAnimator(View view) {
        // Degrees, about the view's default centre pivot. It ends back at 0, so repeats join
        // without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, -15f, 15f, -15f, 15f, 0f);
        animator.setDuration(1000);
        return animator;
    }
}
