/*
 * Runnable that starts a stored animation on a view when run, holding the view only through a weak
 * reference so a pending run does not keep it reachable.
 */
package com.mivorio.dev689882.app735469;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        View view = viewRef.get();
        Animation animation = this.animation;

        // Skips the start if the view was collected or is GONE, but an INVISIBLE view still gets
        // the animation.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
