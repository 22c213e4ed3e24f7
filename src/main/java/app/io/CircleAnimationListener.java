/*
 * Forwards each frame of a ValueAnimator to a CircleProgressView, with mode choosing the handler:
 * 0 goes to applyProgressFrame and every other value to onFrameTick.
 */
package app.io;

import android.animation.ValueAnimator;

import com.dorbenia.webcloner.CircleProgressView;

public final class CircleAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Fixed at construction, so one listener always drives the same view method.
     */
    public final int mode;
    public final CircleProgressView view;

    public CircleAnimationListener(CircleProgressView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        switch (mode) {
            case 0: {
                view.applyProgressFrame(animator);
                return;
            }
            default: {
                view.onFrameTick(animator);
                return;
            }
        }
    }
}
