/*
 * A three-option segmented selector built in code: a sliding thumb view sits behind three
 * clickable labels inside a FrameLayout. init creates the children. onLayout sizes them once per
 * width or height change, splitting the inner width into three equal segments. Each selection goes
 * through checkByIndex, which recolors the labels and moves the thumb, animated for taps and
 * instant for check. It notifies the listener only on a real change. The thumb position is kept in
 * currentPos as a float segment index and turned into pixels by applyThumbPos, so a new slide
 * starts from wherever the previous one stopped.
 */
package com.dorbenia.webcloner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SegmentControl extends FrameLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SegmentControl group, int checkedId);
    }

    /**
     * IDS and LABELS are parallel arrays for indexes 0 to 2, the same indexes used by checkedIndex
     * and currentPos.
     */
    private static final int[] IDS = {R.id.rbModeNormal, R.id.rbModeLocal, R.id.rbModeAi};

    private static final int[] LABELS = {R.string.mode_normal, R.string.mode_local, R.string.mode_ai};

    public static final int ID_NORMAL = R.id.rbModeNormal;

    public static final int ID_LOCAL  = R.id.rbModeLocal;

    public static final int ID_AI     = R.id.rbModeAi;

    /**
     * Inset in pixels between the track edge and the thumb; init replaces this default.
     */
    private int pad = 4;

    private View thumb;

    private final TextView[] labels = new TextView[3];

    private int checkedIndex = 0;

    /**
     * Thumb position in segment units, which may be fractional during a slide; for example, 1.5 is
     * halfway between the second and third segments.
     */
    private float currentPos = 0f;

    private int segW = 0;

    private int selectedColor = 0xFFFFFFFF;
    private int normalColor = 0xFF888888;

    private ValueAnimator slideAnimator;

    private OnCheckedChangeListener listener;

    private boolean suppressNotify = false;

    /**
     * Size from the last layout. The start value of -1 makes the first real layout always run.
     */
    private int lastW = -1;
    private int lastH = -1;

    public SegmentControl(Context context) {
        super(context);
        init(context);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SegmentControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        setBackgroundResource(R.drawable.bg_segment_track);
        // Density is rounded before scaling; for example, density 2.625 rounds to 3, giving a 12
        // px inset.
        pad = Math.round(ctx.getResources().getDisplayMetrics().density) * 4;

        // Unselected labels use the theme's textColorSecondary, or grey if the theme does not
        // define it.
        TypedArray a = ctx.obtainStyledAttributes(
                new int[]{android.R.attr.textColorSecondary});
        normalColor = a.getColor(0, 0xFF888888);
        a.recycle();

        thumb = new View(ctx);
        thumb.setId(R.id.modeThumb);
        thumb.setBackgroundResource(R.drawable.bg_segment_thumb);
        // Zero-size params hold the place until onLayout assigns real sizes.
        thumb.setLayoutParams(new LayoutParams(0, 0));
        addView(thumb);

        for (int i = 0; i < 3; i++) {
            final int index = i;
            TextView tv = new TextView(ctx);
            tv.setId(IDS[i]);
            tv.setText(LABELS[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setSingleLine(true);
            tv.setClickable(true);
            tv.setFocusable(true);
            // Taps animate the thumb and may notify the listener.
            tv.setOnClickListener(v -> checkByIndex(index, true));
            tv.setLayoutParams(new LayoutParams(0, 0));
            labels[i] = tv;
            addView(tv);
        }

        applyTextColors();
    }

    // Selects without notifying the listener
    public void check(int id) {
        // An unknown id maps to index 0 through indexOfId. suppressNotify stays true for the whole
        // call, so the listener is not fired even if the index changes.
        int index = indexOfId(id);
        suppressNotify = true;
        checkByIndex(index, false);
        suppressNotify = false;
    }

    /**
     * Returns the view id of the selection, not its index.
     */
    public int getCheckedRadioButtonId() {
        return IDS[checkedIndex];
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        this.listener = l;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Same-size layout passes return early, so they do not reset label translation or the
        // thumb.
        if (w == lastW && h == lastH) return;
        lastW = w;
        lastH = h;

        // For example, width 300 with pad 12 gives segW (300 - 24) / 3 = 92. Integer division
        // drops any remainder, so a few pixels may be left at the right.
        segW = (w - 2 * pad) / 3;

        FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        tp.width = segW;
        tp.height = h - 2 * pad;
        tp.leftMargin = pad;
        tp.topMargin = pad;
        thumb.setLayoutParams(tp);

        for (int i = 0; i < 3; i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) labels[i].getLayoutParams();
            lp.width = segW;
            lp.height = h;
            // Labels sit side by side at full height, while the thumb is inset by pad on every
            // side.
            lp.leftMargin = pad + i * segW;
            lp.topMargin = 0;
            labels[i].setLayoutParams(lp);
            labels[i].setTranslationX(0f);
        }

        // Re-applies the current position using the new segW.
        applyThumbPos(currentPos);
    }

    private static int indexOfId(int id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) return i;
        }
        return 0;
    }

    private void checkByIndex(int index, boolean animated) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index > 2) return;
        // The change flag is computed before checkedIndex is overwritten. Reselecting the same
        // segment therefore redraws without notifying.
        boolean changed = index != checkedIndex;
        checkedIndex = index;
        applyTextColors();
        if (animated) {
            slideTo(index);
        } else {
            // Cancels any running slide so its updates do not overwrite the jump.
            if (slideAnimator != null) slideAnimator.cancel();
            currentPos = index;
            applyThumbPos(index);
        }
        if (changed && !suppressNotify && listener != null) {
            listener.onCheckedChanged(this, IDS[index]);
        }
    }

    private void slideTo(final int index) {
        // Before the first layout segW is 0, so there is no animation; the position is stored and
        // drawn once onLayout runs.
        if (segW <= 0) {
            currentPos = index;
            applyThumbPos(index);
            return;
        }
        if (slideAnimator != null) slideAnimator.cancel();
        // The slide starts from currentPos, so interrupting a slide continues from where the thumb
        // is now.
        slideAnimator = ValueAnimator.ofFloat(currentPos, (float) index);
        slideAnimator.setDuration(260);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(animation -> {
            currentPos = (float) animation.getAnimatedValue();
            applyThumbPos(currentPos);
        });
        slideAnimator.start();
    }

    private void applyThumbPos(float pos) {
        if (segW <= 0 || thumb == null) return;
        // Translation is relative to the pad left margin; for example, pos 2 with segW 92 shifts
        // the thumb 184 px.
        thumb.setTranslationX(pos * segW);
    }

    private void applyTextColors() {
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == checkedIndex);
            labels[i].setTextColor(sel ? selectedColor : normalColor);
            labels[i].setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
