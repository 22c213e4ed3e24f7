package com.google.android.material.motion;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.ClippableRoundedCornerLayout;
import com.google.android.material.navigation.DrawerLayoutUtils;
import com.dorbenia.webcloner.SegmentControl;
import com.dorbenia.webcloner.ShimmerOverlay;

public final class b implements ValueAnimator.AnimatorUpdateListener {
    public final int a;

    public final View b;

    /**
     * The view comes first here, but a holds the selector and b the view.
     */
    public b(View view, int i) {
        this.a = i;
        this.b = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The selector picks both the handler and the cast applied to b; a mismatched view throws
        // ClassCastException. Every value from 3 up goes to ShimmerOverlay.
        switch (a) {
            case 0:
                MaterialMainContainerBackHelper.a((ClippableRoundedCornerLayout) b, valueAnimator);
                return;
            case 1:
                DrawerLayoutUtils.a((DrawerLayout) b, valueAnimator);
                return;
            case 2:
                SegmentControl.onSlideUpdate((SegmentControl) b, valueAnimator);
                return;
            default:
                ShimmerOverlay.onAnimatorUpdate((ShimmerOverlay) b, valueAnimator);
                return;
        }
    }
}
