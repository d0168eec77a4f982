/*
 * Paints the text of registered TextViews with a repeating rainbow gradient and slides it sideways
 * so the colours flow. attach records each view in a shared static list and, after layout, sets a
 * shader on its paint. The first attach starts one shared infinite ValueAnimator, and applyOffset
 * turns its 0-to-1 value into a shift for every view. stop, start and setPeriod control that one
 * animator.
 */
package yy.pak1314;

import android.animation.ValueAnimator;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class RainbowFlow {

    /**
     * The last stop repeats the first, so the colour joins without a seam where REPEAT tiles meet.
     */
    private static final int[] 彩虹 = new int[] {
            0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00,
            0xFF00FFFF, 0xFF0000FF, 0xFF8B00FF, 0xFFFF0000
    };

    private RainbowFlow (){}

    private static final class Slot {

        TextView tv;

        LinearGradient shader;

        Matrix m;

        int width;
    }

    private static final List<Slot> 集 = new ArrayList<Slot>();
    private static long 周期 = 2600;
    private static ValueAnimator va;
    private static boolean 跑 = false;

    /**
     * This time is shared by all views, so a skipped frame skips every view at once.
     */
    private static long 上帧毫秒 = 0;

    public static void attach(final TextView tv) {
        if (tv == null) return;
        synchronized (集) {
            // Attaching the same view twice does nothing. Views already taken off their window,
            // such as a closed panel's title, are let go.
            for (Slot t : 集) if (t.tv == tv) return;
            集.removeIf(t -> !t.tv.isAttachedToWindow());
            final Slot sl = new Slot();
            sl.tv = tv;
            集.add(sl);
            // Posted so the width is read after layout; if it is still 0, applyOffset builds the
            // shader once the view has a width.
            tv.post(new Runnable() {
                public void run() {
                    int w = tv.getWidth();
                    if (w > 0) {
                        sl.width = w;
                        sl.shader = new LinearGradient(0, 0, w * 2f, 0, 彩虹, null,
                                Shader.TileMode.REPEAT);
                        sl.m = new Matrix();
                        tv.getPaint().setShader(sl.shader);
                    }
                    // Only the first run starts the animator; after stop, the next attach starts
                    // it again.
                    if (!跑) {
                        跑 = true;
                        ensureAnimator();
                        va.start();
                    }
                }
            });
        }
    }

    public static void setPeriod(long ms) {
        周期 = ms;
        if (va != null) va.setDuration(ms);
    }

    public static void stop() {

        跑 = false;
        if (va != null && va.isStarted()) {
            try {
                va.cancel();
            } catch (Throwable ignore){}
        }
    }

    /**
     * After stop's cancel the animator is no longer started, so this starts it again from 0.
     */
    public static void start() {
        if (跑) return;
        跑 = true;
        ensureAnimator();
        if (!va.isStarted()) va.start();
        else va.resume();
    }

    private static void ensureAnimator() {
        if (va != null) return;
        va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(周期);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                applyOffset((Float) a.getAnimatedValue());
            }
        });
    }

    private static void applyOffset(float off) {

        // Throttle shader updates to at most one every 48 ms
        long now = SystemClock.uptimeMillis();
        if (now - 上帧毫秒 < 48) return;
        上帧毫秒 = now;
        synchronized (集) {
            for (Slot t : 集) {
                int w = t.tv.getWidth();
                if (w <= 0) {
                    t.shader = null;
                    t.width = 0;
                    continue;
                }
                if (t.shader == null || t.width != w) {
                    t.width = w;
                    t.shader = new LinearGradient(0, 0, w * 2f, 0, 彩虹, null,
                            Shader.TileMode.REPEAT);
                    if (t.m == null) t.m = new Matrix();
                    t.tv.getPaint().setShader(t.shader);
                }
                // Hidden or detached views keep their shader but are not shifted or redrawn.
                if (t.tv.getVisibility() != View.VISIBLE || !t.tv.isAttachedToWindow()) {
                    continue;
                }
                // Shifts by 0 to 2w, exactly one gradient period, so the jump from 1 back to 0
                // cannot be seen; e.g. w=300 and off=0.5 shift 300 px, half a period.
                t.m.setTranslate(t.width * off * 2f, 0);
                t.shader.setLocalMatrix(t.m);
                t.tv.invalidate();
            }
        }
    }
}
