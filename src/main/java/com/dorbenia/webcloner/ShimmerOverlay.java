/*
 * Non-interactive view that draws a moving diagonal highlight band clipped to a rounded rectangle.
 * One repeating 0-to-1 animator updates progress and invalidates every frame, and onDraw maps
 * progress to the band's x position. startShimmer and stopShimmer switch both the visibility and
 * the running flag that gates drawing. Detaching from the window cancels the animator.
 */
package com.dorbenia.webcloner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ShimmerOverlay extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private ValueAnimator animator;
    private float progress = 0f;
    /**
     * Corner radius in pixels; init replaces it with 14 scaled by display density.
     */
    private float corner = 14f;
    /**
     * Gates drawing in onDraw and stops startShimmer from running twice.
     */
    private boolean running = false;

    public ShimmerOverlay(Context context) { super(context); init(context); }
    public ShimmerOverlay(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public ShimmerOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init(context);
    }

    private void init(Context ctx) {
        corner = 14f * ctx.getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        // Hidden until startShimmer is called.
        setVisibility(GONE);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1100);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    public void startShimmer() {
        if (running) return;
        running = true;
        setVisibility(VISIBLE);
        // Starts the animator only if it is not already running, so the sweep is not restarted
        // from zero.
        if (animator != null && !animator.isRunning()) animator.start();
        invalidate();
    }

    public void stopShimmer() {
        running = false;
        if (animator != null) animator.cancel();
        setVisibility(GONE);
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the sweep on reattach if the view is still visible, because detaching cleared
        // running but left the visibility as it was.
        if (getVisibility() == VISIBLE && !running) startShimmer();
    }

    @Override
    public void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The radius is capped at half the shorter side; for example, a 100x20 view with a 42 px
        // corner uses 10, so the ends become semicircles.
        float r = Math.min(corner, Math.min(w, h) / 2f);
        clipPath.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || !running) return;

        int save = canvas.save();
        canvas.clipPath(clipPath);

        // The highlight band travels from fully left of the view to fully right of it
        float bandW = w * 0.45f;
        // For example, w = 200 gives bandW 90. Progress 0 puts x at -90, just off the left edge,
        // and progress 1 puts x at 290, just off the right edge.
        float x = -bandW + progress * (w + 2 * bandW);
        // A new shader is built each frame because x moves. It runs diagonally from the band's
        // top-left to its bottom-right, transparent at both ends and brightest in the middle.
        LinearGradient shader = new LinearGradient(
                x, 0, x + bandW, h,
                new int[]{0x00FFFFFF, 0x66FFFFFF, 0xB3FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.3f, 0.5f, 0.7f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(x, 0, x + bandW, h, paint);
        canvas.restoreToCount(save);
    }
}
