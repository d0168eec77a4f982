/*
 * A toggle view of fixed pixel size that draws a pill-shaped track and a white round knob, both
 * driven by one progress value from 0 to 1. Clicks and setChecked go through applyChecked, which
 * updates checked, calls the listener at once and posts the animation 16 ms later. clickToken
 * makes a posted animation do nothing if a later change or setCheckedImmediate happened first.
 * animateTo keeps at most one animator running and starts each new one from the current progress.
 */
package yy.pak1314;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class IOSSwitch extends View {
    private final Paint paint;
    private final float density;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(IOSSwitch sw, boolean isChecked);
    }

    private boolean checked;
    private final boolean bouncy;
    private ValueAnimator anim;
    private float progress;
    private OnCheckedChangeListener listener;
    /**
     * Increased by each applyChecked change and each setCheckedImmediate; a posted runnable
     * animates only if its copy still matches.
     */
    private int clickToken;

    /**
     * These sizes are fixed in the constructor and used both for measuring and for drawing.
     */
    private final int swW;
    private final int swH;
    private final float pad;
    private final float knobR;
    private final float leftX;
    private final float rightX;
    private final float centerY;

    public IOSSwitch(Context ctx) {
        this(ctx, false);
    }

    public IOSSwitch(Context ctx, boolean bouncy) {
        this(ctx, bouncy, 0, 0);
    }

    public IOSSwitch(Context ctx, boolean bouncy, int widthPx, int heightPx) {
        super(ctx);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checked = false;
        progress = 0f;
        clickToken = 0;
        this.bouncy = bouncy;
        density = ctx.getResources().getDisplayMetrics().density;
        swW = widthPx > 0 ? widthPx : (int) Math.floor(40f * density + 0.5);
        swH = heightPx > 0 ? heightPx : (int) Math.floor(22f * density + 0.5);
        // Example: density 3 with default sizes gives 120x66. pad = round(66*2/22) = 6, knobR = 33
        // - 6 = 27, the knob centre runs from 33 to 87, and centerY is 33.
        int p = (int) Math.floor(swH * 2f / 22f + 0.5f);
        pad = p < 1 ? 1 : p;
        knobR = swH / 2f - pad;
        leftX = swH / 2f;
        rightX = swW - swH / 2f;
        centerY = swH / 2f;
        setClickable(true);
        setFocusable(false);
    }

    /**
     * The parent's measure specs are ignored, so the view always measures swW x swH.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(swW, swH);
    }

    /**
     * Overwrites the parent's LayoutParams with the fixed size when they differ.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && (lp.width != swW || lp.height != swH)) {
            lp.width = swW;
            lp.height = swH;
            setLayoutParams(lp);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // The clamp matters because the overshoot interpolator drives progress past 1 or below 0.
        // It keeps each colour channel in 0..255 and the knob inside the track. p=0 gives
        // (209,209,214) and p=1 gives (32,248,46).
        float p = progress < 0f ? 0f : (progress > 1f ? 1f : progress);
        // Track colour blends from grey (off) to green (on)
        int r = (int) Math.floor(209f - 177f * p + 0.5);
        int g = (int) Math.floor(209f + 39f * p + 0.5);
        int b = (int) Math.floor(214f - 168f * p + 0.5);
        paint.setColor(0xFF000000 | (r << 16) | (g << 8) | b);
        c.drawRoundRect(0, 0, swW, swH, swH / 2f, swH / 2f, paint);

        float x = leftX + (rightX - leftX) * p;
        paint.setColor(0xFFFFFFFF);
        c.drawCircle(x, centerY, knobR, paint);
    }

    private void animateTo(float target) {
        if (anim != null) {
            // Without its end listener, the cancelled animator leaves progress where the knob is.
            anim.removeAllListeners();
            anim.cancel();
            anim = null;
        }
        // If the knob is already at the target, it snaps there without an animator.
        if (Math.abs(progress - target) < 0.0005f) {
            progress = target;
            invalidate();
            return;
        }
        // Starting from the current progress makes a reversal mid-animation continue from where
        // the knob is.
        anim = ValueAnimator.ofFloat(progress, target);
        anim.setDuration(340);
        if (bouncy) {
            anim.setInterpolator(new OvershootInterpolator(1.8f));
        } else {
            anim.setInterpolator(new DecelerateInterpolator(1.8f));
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                progress = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // This also runs when setCheckedImmediate cancels the animator, which then sets
                // progress itself.
                progress = target;
                invalidate();
            }
        });
        anim.start();
    }

    /**
     * Setting the current value does nothing: no listener call and no animation. The listener gets
     * the new state before the animation starts.
     */
    private void applyChecked(boolean v, boolean notify) {
        if (checked == v) return;
        checked = v;
        // Only the latest change starts its animation
        final int token = ++clickToken;
        final float target = checked ? 1f : 0f;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != clickToken) return;
                animateTo(target);
            }
        }, 16);
        if (notify && listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    /**
     * Each click flips the state, notifies the listener and reports the click as handled.
     */
    @Override
    public boolean performClick() {
        applyChecked(!checked, true);
        return true;
    }

    /**
     * Takes the same path as a click, so the listener fires when the value changes.
     */
    public void setChecked(boolean v) {
        applyChecked(v, true);
    }

    /**
     * Jumps to the end state with no animation and no listener call. A deferred animation of an
     * earlier change is dropped.
     */
    public void setCheckedImmediate(boolean v) {
        // Raising the token makes any posted animation from applyChecked do nothing.
        clickToken++;
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
        checked = v;
        progress = v ? 1f : 0f;
        invalidate();
    }

    /**
     * Reports the new state at once, even while the knob is still moving.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }
}
