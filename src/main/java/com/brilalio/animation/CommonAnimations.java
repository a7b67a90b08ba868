/*
 * Height animations that write the view's layout height on every frame and request a new layout,
 * so the views around it move along with it.
 */
package com.brilalio.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animations used across the framework.
 */
public class CommonAnimations {

    /**
     * Shows the view and grows its height from 0 to targetHeight.
     */
    public static void ExpandVertical(final View view, int durationMillis, final int targetHeight) {
        // The height is set to 0 before the view is made visible, so the view first appears empty
        // rather than at its full size.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With targetHeight 200 and interpolatedTime 0.25 the height is 50; the last frame
                // leaves a fixed 200 pixels in the layout params.
                view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMillis);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view's height to 0, then hides it (GONE) and gives it back its former height
     * setting.
     */
    public static void CollapseVertical(final View view, int durationMillis) {
        final int initialHeight = view.getMeasuredHeight();
        // Kept so the view gets back its layout setting, such as WRAP_CONTENT, instead of keeping
        // the pixel height of the last frame.
        final int initialLayoutHeight = view.getLayoutParams().height;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1f) {
                    // With initialHeight 200 at time 0.25 this gives 200 - 50 = 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                } else {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = initialLayoutHeight;
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMillis);
        view.startAnimation(animation);
    }
}
