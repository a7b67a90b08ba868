/*
 * Drives a Listener through a fixed call order: starts, out animation, change, in animation,
 * finishes. Each animation is loaded fresh from its resource. The later steps run from runnables
 * posted on a main-looper handler, delayed by the animations' duration hints.
 */
package com.brilalio.animation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Changes a view's content with an animation: the listener plays the out animation, then changes
 * the content when it has ended, then plays the in animation.
 */
public class ViewChangeAnimator {

    public interface Listener {
        public void onViewChangeAnimatorStarts(ViewChangeAnimator animator);
        /** The listener starts the given animation on the view that goes out. */
        public void onViewChangeAnimatorStartOutAnimation(Animation animation);
        /** The listener changes the view's content. */
        public void onViewChangeAnimatorRequestsChange(ViewChangeAnimator animator);
        /** The listener starts the given animation on the view that comes in. */
        public void onViewChangeAnimatorStartInAnimation(Animation animation);
        public void onViewChangeAnimatorFinishes(ViewChangeAnimator animator);
    }

    protected final Listener listener;
    protected final Context context;
    protected final int outAnimationRes, inAnimationRes;
    /**
     * All delayed steps run on the main thread through this handler. Nothing cancels them, so
     * every start runs its whole sequence.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public ViewChangeAnimator(Listener listener, Context context, int outAnimationRes, int inAnimationRes) {
        this.listener = listener;
        this.context = context;
        this.outAnimationRes = outAnimationRes;
        this.inAnimationRes = inAnimationRes;
    }

    /**
     * Steps are timed by the animations' lengths rather than by their end callbacks, so the change
     * also happens when the listener does not start an animation (for example on a hidden view).
     */
    public void start() {
        listener.onViewChangeAnimatorStarts(this);
        Animation out = AnimationUtils.loadAnimation(context, outAnimationRes);
        listener.onViewChangeAnimatorStartOutAnimation(out);
        // With an out animation of 300 ms and an in animation of 200 ms, the change and the in
        // animation come at 300 ms and the finish at 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The content changes just before the in animation starts, within the same posted
                // step.
                listener.onViewChangeAnimatorRequestsChange(ViewChangeAnimator.this);
                Animation in = AnimationUtils.loadAnimation(context, inAnimationRes);
                listener.onViewChangeAnimatorStartInAnimation(in);
                finishAfter(in);
            }
        }, out.computeDurationHint());
    }

    /**
     * The delay counts from this call, so a subclass that starts several animations at once passes
     * the longest one.
     */
    protected void finishAfter(Animation animation) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onViewChangeAnimatorFinishes(ViewChangeAnimator.this);
            }
        }, animation.computeDurationHint());
    }
}
