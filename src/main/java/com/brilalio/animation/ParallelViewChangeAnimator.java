/*
 * Runs the base class's listener steps without waiting: the out animation, the content change and
 * the in animation all reach the listener within one call of start.
 */
package com.brilalio.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * A ViewChangeAnimator for two views that take turns: the out animation, the change and the in
 * animation all start at once, one view going out while the other comes in with new content.
 */
public class ParallelViewChangeAnimator extends ViewChangeAnimator {

    public ParallelViewChangeAnimator(Listener listener, Context context, int outAnimationRes, int inAnimationRes) {
        super(listener, context, outAnimationRes, inAnimationRes);
    }

    @Override
    public void start() {
        listener.onViewChangeAnimatorStarts(this);
        Animation out = AnimationUtils.loadAnimation(context, outAnimationRes);
        Animation in = AnimationUtils.loadAnimation(context, inAnimationRes);
        listener.onViewChangeAnimatorStartOutAnimation(out);
        listener.onViewChangeAnimatorRequestsChange(this);
        listener.onViewChangeAnimatorStartInAnimation(in);
        // Finish waits for the longer animation: with out at 300 ms and in at 500 ms it comes
        // after 500 ms, and equal lengths pick in.
        finishAfter(out.computeDurationHint() > in.computeDurationHint() ? out : in);
    }
}
