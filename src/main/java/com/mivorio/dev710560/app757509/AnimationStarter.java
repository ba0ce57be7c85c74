/*
 * Runs later as a Runnable and starts the stored animation on its view, but only if the view still
 * exists, the animation is not null and the view is not GONE.
 */
package com.mivorio.dev710560.app757509;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a weakly referenced view unless the view is gone
 */
final class AnimationStarter implements Runnable {
    /**
     * Weak so that a pending run does not keep the view alive; get() returns null once the view is
     * collected.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        View view = viewRef.get();
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
