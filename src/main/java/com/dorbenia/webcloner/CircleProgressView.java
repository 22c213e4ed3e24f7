/*
 * Draws a circular progress ring over a field of drifting, pulsing particles. The constructor
 * styles both ring paints from one accent colour and builds a fixed particle set. Attaching to a
 * window starts a repeating animator whose only job is to call invalidate each frame, and onDraw
 * derives every particle's position, size and alpha from the milliseconds elapsed since that
 * start. setProgressSmooth stores the target percent at once and animates the drawn value toward
 * it, which onDraw turns into the arc sweep.
 */
package com.dorbenia.webcloner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CircleProgressView extends View {

    /**
     * Converts dp to pixels with the display density; for example 9 dp at density 2.0 gives an 18
     * px stroke.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * Scales the colour's existing alpha instead of replacing it: an opaque colour with factor
     * 0.13 ends at (int)(255 * 0.13) = 33.
     */
    private int applyAlpha(int color, float alpha) {
        int a = (int) (Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int resolveAccent(Context ctx) {
        // R.color.accent 优先；拿不到则用 #2F6BFF
        try {
            return ContextCompat.getColor(ctx, R.color.accent);
        } catch (Exception e) {
            return Color.parseColor("#2F6BFF");
        }
    }

    // 画笔
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Arc bounds shared by both ring paints; it stays empty, so no ring is drawn, until
     * onSizeChanged fills it.
     */
    private final RectF rect = new RectF();

    // 进度（0~100）
    private float progress = 0f;
    /**
     * Value actually drawn, on the same scale as progress; it lags progress while the animator
     * runs.
     */
    private float shown = 0f;

    /**
     * Progress animation; setProgressSmooth replaces it on each call and stopAnim ends it on
     * detach.
     */
    private ValueAnimator animator;

    // 背景粒子动画驱动
    private ValueAnimator frameDriver;
    /**
     * Wall-clock start of the frame driver; because onDraw measures particle motion from it, each
     * restart puts every particle back at its phase-offset start.
     */
    private long startMs;

    /**
     * Particle palette; initParticles gives each particle one entry picked uniformly at random.
     */
    private static final int[] PARTICLE_COLORS = new int[]{
            Color.rgb(0xA0, 0xE8, 0xB6),
            Color.rgb(0xBB, 0xEB, 0xCD),
            Color.rgb(0xCD, 0xF5, 0xDC),
            Color.rgb(0x84, 0xD6, 0xA0),
            Color.rgb(0xE0, 0xFA, 0xE8),
    };

    /**
     * Base polar position (angle in degrees, radius as a fraction of half the shorter view side)
     * plus amplitude, speed in radians per millisecond and phase for three sine waves: angle
     * wobble, radius wobble and size/alpha pulse.
     */
    public static class Particle {
        public float angle, radius, size, angleAmp, angleSpeed, anglePhase, radiusAmp, radiusSpeed, radiusPhase, pulseSpeed, pulsePhase, baseAlpha; public int color;

        private Particle() {}
    }
    private final List<Particle> particles = new ArrayList<>();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int accent = resolveAccent(context);

        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(dp(9));
        bgPaint.setColor(applyAlpha(accent, 0.13f));

        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(dp(9));
        fgPaint.setStrokeCap(Paint.Cap.ROUND);
        fgPaint.setColor(accent);

        initParticles();
    }

    /**
     * Rejection-samples up to 300 particles; the fixed seed gives the same layout on every
     * construction. Expected acceptance is (210 + 0.06 * 85 + 0.30 * 65) / 360, about 0.65, so
     * roughly 460 draws; guard caps attempts at 18,000 so the loop always ends.
     */
    private void initParticles() {
        particles.clear();
        final int N = 300;
        Random rnd = new Random(20241121L);
        int guard = 0;

        while (particles.size() < N && guard < N * 60) {
            guard++;
            float deg360 = rnd.nextFloat() * 360f;

            // 保留概率：右半圈全保留，越靠近 180° 越稀疏
            float keep;
            // Angles follow canvas orientation, 0° pointing right and y growing down; 105–140 and
            // 225–255 keep 30%, and 140–225 keep 6%.
            if (deg360 <= 105 || deg360 >= 255) keep = 1.0f;
            else if (deg360 >= 140 && deg360 <= 225) keep = 0.06f;
            else keep = 0.30f;

            // A rejected draw still counts against guard.
            if (rnd.nextFloat() > keep) continue;

            Particle p = new Particle();
            p.angle = deg360;
            // Resting radius lies between 0.60 and 0.98 of maxR.
            p.radius = 0.60f + rnd.nextFloat() * 0.38f;
            p.size = 0.8f + rnd.nextFloat() * 1.9f;
            // Base size is 0.8–2.7 dp; about 8% of particles get 1.2 dp more, up to 3.9 dp.
            if (rnd.nextFloat() < 0.08f) p.size += 1.2f;

            p.angleAmp = 3.0f + rnd.nextFloat() * 9.0f;
            // 0.00025–0.00085 rad/ms gives an angle wobble period of about 7.4 to 25 seconds.
            p.angleSpeed = 0.00025f + rnd.nextFloat() * 0.0006f;
            p.anglePhase = rnd.nextFloat() * 6.2831853f;
            p.radiusAmp = 0.01f + rnd.nextFloat() * 0.05f;
            p.radiusSpeed = 0.0003f + rnd.nextFloat() * 0.0008f;
            p.radiusPhase = rnd.nextFloat() * 6.2831853f;
            p.pulseSpeed = 0.0015f + rnd.nextFloat() * 0.004f;
            p.pulsePhase = rnd.nextFloat() * 6.2831853f;
            // Peak opacity factor between 0.45 and 1.0, further scaled by the pulse in onDraw.
            p.baseAlpha = 0.45f + rnd.nextFloat() * 0.55f;
            p.color = PARTICLE_COLORS[rnd.nextInt(PARTICLE_COLORS.length)];

            particles.add(p);
        }
    }

    private void startAnim() {
        // Prevents a second attach from stacking drivers while one is still running.
        if (frameDriver != null && frameDriver.isRunning()) return;
        startMs = System.currentTimeMillis();
        frameDriver = ValueAnimator.ofFloat(0f, 1f);
        // The animated value is never read; infinite one-second repeats only supply frame
        // callbacks for invalidate.
        frameDriver.setDuration(1000);
        frameDriver.setInterpolator(new LinearInterpolator());
        frameDriver.setRepeatCount(ValueAnimator.INFINITE);
        frameDriver.addUpdateListener(this::onFrameTick);
        frameDriver.start();
    }

    private void stopAnim() {
        if (frameDriver != null) {
            frameDriver.cancel();
            // Nulling the driver lets the next attach build a fresh one and reset startMs.
            frameDriver = null;
        }
        if (animator != null) {
            // end() jumps the ring to the target, so it does not stay frozen at a mid-frame.
            animator.end();
            animator = null;
        }
    }

    public float getProgress() { return progress; }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnim();
    }

    @Override public void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    public void onFrameTick(ValueAnimator va) { invalidate(); }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long delta = System.currentTimeMillis() - startMs;
        final float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // A particle can sit up to (0.98 + 0.06) * maxR from the centre, plus its dot radius.
        final float maxR = Math.min(getWidth(), getHeight()) / 2f;

        for (Particle p : particles) {
            float ang = p.angle + p.angleAmp * (float) Math.sin(p.angleSpeed * delta + p.anglePhase);
            float r = maxR * (p.radius + p.radiusAmp * (float) Math.sin(p.radiusSpeed * delta + p.radiusPhase));

            float phase = (float) Math.sin(p.pulseSpeed * delta + p.pulsePhase);
            // Maps the sine to 0..1, giving alpha 0.25..1.0 and a size factor 0.7..1.2.
            float basePulse = 0.5f * phase + 0.5f;
            float alpha = 0.25f + 0.75f * basePulse;

            float x = cx + (float) (r * Math.cos(Math.toRadians(ang)));
            float y = cy + (float) (r * Math.sin(Math.toRadians(ang)));

            float rr = dp(p.size) * (0.7f + 0.5f * basePulse);
            // For example baseAlpha 0.6 at the pulse trough gives 0.6 * 0.25 = 0.15, so alpha
            // (int)(255 * 0.15) = 38.
            particlePaint.setColor(applyAlpha(p.color, p.baseAlpha * alpha));
            canvas.drawCircle(x, y, rr, particlePaint);
        }

        // Particles are painted first so the ring lies on top of them.
        canvas.drawArc(rect, 0, 360, false, bgPaint);

        if (shown > 0f) {
            // For example shown = 25 sweeps 90°, drawn clockwise from the top (-90°).
            float sweep = shown * 360f / 100f;
            canvas.drawArc(rect, -90, sweep, false, fgPaint);
        }
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 12 dp inset keeps the 9 dp stroke, which extends 4.5 dp outside the rect, inside the
        // view.
        float pad = dp(12);
        rect.set(pad, pad, w - pad, h - pad);
    }

    public void setProgressSmooth(int percent) {
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;

        // The new animation starts from the current shown value, so retargeting mid-flight does
        // not jump.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(shown, percent);
        animator.setDuration(450);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::applyProgressFrame);
        animator.start();

        // progress holds the target at once, so getProgress reports it while the ring is still
        // catching up.
        progress = percent;
    }

    public void applyProgressFrame(ValueAnimator va) {
        // ofFloat yields Float values, so the cast matches the animator type.
        shown = (float) va.getAnimatedValue();
        invalidate();
    }
}
