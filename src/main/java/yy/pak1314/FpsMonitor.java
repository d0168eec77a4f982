/*
 * Shows a rounded FPS capsule in the DynamicIsland overlay and updates its number about once per
 * second. show() builds the views once through init(), then chains ValueAnimators: the pill slides
 * in, an arc is drawn, then the letters fade in while the pill widens; hide() narrows the pill and
 * then slides it out. The visible width lives in the static clipW, which the outline provider
 * reads whenever invalidateOutline() is called. While the static flag on is set, a Choreographer
 * callback counts frames and a Handler tick turns the count into a rate and resets it. destroy()
 * stops everything and drops every view, so the next show() rebuilds them.
 */
package yy.pak1314;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * 灵动岛 FPS 胶囊。
 *
 * 开启：小 pill 从顶部滑入 → 图标画弧 → F P S 字样渐入 + pill 横向展开、数字渐入。
 * 关闭：pill 收窄 → 向上滑出。
 */
public final class FpsMonitor {

    private static final int fullWidthDp = 118; // fps状态容器总宽度（dp）
    private static final int cardSizeDp = 42; // 胶囊高度（dp）
    private static final int iconSizeDp = 28; // 图标位图边长（dp）
    private static final int iconLeftDp = 20; // 图标(F P S)距卡片左边的距离(dp) —— 图标主位置
    private static final int textRightDp = 20; // 数字距卡片右边的距离(dp) —— 数字主位置
    private static final int cardRadiusDp = 21; // 胶囊圆角半径（dp, 高度/2）
    /**
     * Runs the once-per-second tick that turns the frame count into the displayed rate.
     */
    private static final Handler handler = UI.handler();
    private static MaterialCardView fpsCard;  // 主容器：带阴影的圆角卡片
    private static FrameLayout fpsView;
    private static ImageView iconV;  // 图标 ImageView（动画时所有内容画到它的 Bitmap 上）
    private static TextView valueV; // FPS 数字 TextView
    private static Bitmap bmp;  // 图标位图：旋转弧 + F P S
    private static Canvas canvas; // 画到 bmp 上的画布
    private static Paint paint;
    private static RectF rectF; // 弧线外框（四边内缩 3dp）
    private static int fullWidth; // 总宽度（px）：动画展开到这个大小
    private static int cardSize; // 胶囊高度（px）：动画起点
    private static float density;
    /**
     * Set by show(), hide() and their width animators, within the range cardSize (a circle) to
     * fullWidth.
     */
    private static float clipW; // clipW 当前显示宽度，ViewOutlineProvider 用来动态裁剪
    private static int iconSize;  // 图标位图边长（px）
    private static int iconLeft;
    private static int textRight;
    private static int cardRadius;  // 胶囊圆角半径（px）
    /**
     * True between show() and hide() or destroy(); the frame callback and the tick both stop
     * themselves once it turns false.
     */
    private static boolean on;
    /**
     * Computed in each show(); hide() slides back to this same offset.
     */
    private static float initTransY;
    private static float iconInitTransX; // 图标初始向右偏移：让图标在 pill 刚弹出时在正中
    /**
     * Counting window: sampleCount frames since sampleStartNanos, and each tick resets both.
     */
    private static long sampleStartNanos;
    private static int sampleCount;
    private static Choreographer.FrameCallback sampleCb;
    private static Runnable tickRunnable;

    private FpsMonitor() {
    }

    // 横屏（ROTATION_90 / ROTATION_270）时顶部间距加倍
    private static int calcTop() {
        int rot = 0;
        try {
            rot = UI.display().getRotation();
        } catch (Throwable t) {
        }
        // ROTATION_90 and ROTATION_270 are the sideways orientations. With density 3 the gap is 24
        // px upright and 48 px sideways. If the display can't be read, rot stays 0 and the upright
        // gap is used.
        return (int) Math.floor(density * (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270 ? 16 : 8));
    }

    // ---------- Bitmap 渲染 ----------

    private static void drawIcon(float spinSweep, float fpsAlpha) {
        // Does nothing before init() creates the bitmap or after destroy() clears it.
        if (bmp == null) return;
        // Each call redraws from nothing, so callers pass both the arc and the letter state every
        // time; that is why the letter fade passes the last sweep.
        bmp.eraseColor(Color.TRANSPARENT);
        Canvas c = canvas;
        Paint p = paint;
        // 旋转弧
        if (spinSweep > 0) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFF4D96FF); // 主色
            p.setAlpha(255);
            // Starts at the top (-90°) and sweeps clockwise, so 360 closes the ring.
            c.drawArc(rectF, -90f, spinSweep, false, p);
        }
        // F P S 三个字母
        if (fpsAlpha > 0f) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF4D96FF);
            // Maps fpsAlpha 0..1 to 0..255, for example 0.5 gives 127.
            p.setAlpha((int) Math.floor(fpsAlpha * 255));
            p.setTextSize(iconSize * 0.34f);
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            // At density 3 the bitmap is 84 px, giving a 28.56 px text size, a baseline at 52.92,
            // and letter centres at 23.52, 42 and 60.48.
            float ty = iconSize * 0.63f;
            float dx = iconSize * 0.22f;   // 字母间距
            c.drawText("F", iconSize * 0.5f - dx, ty, p);
            c.drawText("P", iconSize * 0.5f, ty, p);
            c.drawText("S", iconSize * 0.5f + dx, ty, p);
            // The paint is shared with the arc pass, so alpha and bold are put back for the next
            // call.
            p.setAlpha(255);
            p.setFakeBoldText(false);
        }
        // Hands the redrawn bitmap back to the ImageView so it shows the new frame.
        if (iconV != null) iconV.setImageBitmap(bmp);
    }

    // ---------- 初始化 ----------

    private static boolean init() {
        // The views already exist, so they are reused; the body below runs once per destroy()
        // cycle.
        if (fpsView != null) return true;
        // Without the overlay host there is nothing to attach to, and a false result makes show()
        // uncheck its switch.
        if (!DynamicIsland.ensureOverlay()) return false;
        FrameLayout host = DynamicIsland.overlayView();
        if (host == null) return false;

        density = UI.ctx().getResources().getDisplayMetrics().density;
        // Sizes are floored to whole pixels; at density 3, fullWidth is 354, cardSize 126,
        // iconSize 84, iconLeft 60 and cardRadius 63.
        fullWidth = (int) Math.floor(fullWidthDp * density);
        cardSize = (int) Math.floor(cardSizeDp * density);
        iconSize = (int) Math.floor(iconSizeDp * density);
        iconLeft = (int) Math.floor(iconLeftDp * density);
        textRight = (int) Math.floor(textRightDp * density);
        cardRadius = (int) Math.floor(cardRadiusDp * density);

        // 1. Bitmap 画布 + Paint
        bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The 3dp inset keeps the 2.5dp round-capped stroke inside the bitmap: at density 3 the
        // box spans 9..75 in 84 px, and half the 7.5 px stroke reaches only 5.25 px past it.
        rectF = new RectF(3 * density, 3 * density, iconSize - 3 * density, iconSize - 3 * density);

        // 2. MaterialCardView 容器 —— 始终保持 fullWidth x cardSize 大小，通过
        // ViewOutlineProvider + clipToOutline 按 clipW 裁剪显示宽度。FrameLayout 用于堆叠图标/数字。
        MaterialCardView card = new MaterialCardView(UI.ctx());
        card.setRadius(cardRadius);
        card.setCardBackgroundColor(0xFF131314);
        card.setCardElevation(UI.dp(6f));
        card.setClickable(false);
        card.setFocusable(false);
        card.setLayoutParams(new FrameLayout.LayoutParams(fullWidth, cardSize));
        final FrameLayout cardContent = new FrameLayout(UI.ctx());
        cardContent.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cardContent.setClickable(false);
        cardContent.setFocusable(false);
        card.addView(cardContent);

        // 图标：居左居中（gravity=Left|CenterVertical），leftMargin = iconLeft
        iconV = new ImageView(UI.ctx());
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        iconLp.leftMargin = iconLeft;
        iconV.setLayoutParams(iconLp);
        cardContent.addView(iconV);

        // 数字：居右居中（gravity=Right|CenterVertical），rightMargin = textRight
        valueV = new TextView(UI.ctx());
        valueV.setText("--.-");
        valueV.setTextColor(0xFF4D96FF);
        valueV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueV.setTypeface(Typeface.DEFAULT_BOLD);
        valueV.setSingleLine(true);
        FrameLayout.LayoutParams valueLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        valueLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        valueLp.rightMargin = textRight;
        valueV.setLayoutParams(valueLp);
        cardContent.addView(valueV);

        // 3. 外层容器：硬件层，不裁剪子 View（保留卡片阴影）
        FrameLayout layer = new FrameLayout(UI.ctx());
        layer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        layer.setClickable(false);
        layer.setFocusable(false);
        layer.setFocusableInTouchMode(false);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        layer.addView(card);
        // ViewOutlineProvider —— 根据 clipW 动态裁剪（居中），向两端展开
        final float fullWidthF = fullWidth;  // final 给 provider 内部闭包取值
        final int cs = cardSize;
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // Centres the visible span: with fullWidth 354 and clipW 126, the span is
                // 114..240, so the pill grows and shrinks equally on both sides. The radius is
                // capped at half the width so a narrow span stays a capsule.
                int ll = (int) Math.floor((fullWidthF - clipW) / 2f);
                int rr = ll + (int) Math.floor(clipW);
                outline.setRoundRect(ll, 0, rr, cs, Math.min(cardRadius, clipW / 2f));
            }
        });
        card.setClipToOutline(true);
        // Applies the outline using whatever clipW currently holds; show() sets clipW before the
        // first frame.
        card.invalidateOutline();
        FrameLayout.LayoutParams hostLp = new FrameLayout.LayoutParams(fullWidth, cardSize);
        hostLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The top gap is the island offset plus 16dp; refreshPosition() later recomputes it from
        // calcTop() instead.
        hostLp.topMargin = DynamicIsland.topOffset() + (int) Math.floor(density * 16);
        try {
            // If this fails, fpsView stays null, so the next init() builds everything again.
            host.addView(layer, hostLp);
        } catch (Throwable t) {
            return false;
        }
        // fpsView is assigned last because it is the built flag checked at the top.
        fpsView = layer;
        fpsCard = card;
        return true;
    }

    public static void show() {
        // Repeated calls while the capsule is showing are ignored.
        if (on) return;
        if (!init()) {
            // If the capsule can't be built, the switch stored under this key is turned back off.
            IOSSwitch sw = Globals.sw("xffps1");
            if (sw != null) sw.setChecked(false);
            return;
        }
        on = true;
        停动画();
        // ===== 进场初始状态：小 pill 藏在屏幕上方，数字隐藏 =====
        initTransY = -(cardSize + DynamicIsland.topOffset() + density * 40);
        fpsView.setVisibility(View.VISIBLE);
        fpsView.setAlpha(0f);
        fpsView.setTranslationY(initTransY);
        drawIcon(0f, 0f);
        // 图标初始向右偏：让图标位于收窄的 pill 正中
        iconInitTransX = fullWidth / 2f - (iconLeft + iconSize / 2f);
        iconV.setTranslationX(iconInitTransX);
        valueV.setAlpha(0f);
        final int startW = cardSize;
        final int fs = fullWidth;
        clipW = startW;
        if (fpsCard != null) fpsCard.invalidateOutline();

        // One-element arrays let the lambdas share the latest arc sweep and letter alpha.
        final float[] sweepCurrent = {0f};
        final float[] progressHolder = {0f};

        // ===== 阶段1: 小 pill 从顶部滑入 =====
        ValueAnimator aEnter = 记(ValueAnimator.ofFloat(initTransY, 0f));
        aEnter.setDuration(300);
        aEnter.setInterpolator(new OvershootInterpolator(0.8f));
        aEnter.addUpdateListener(a -> {
            float now = (Float) a.getAnimatedValue();
            fpsView.setTranslationY(now);
            // p runs from 0 at the start to 1 at rest, and the card is fully opaque after a third
            // of the travel. The overshoot can push now past 0 and p above 1, which min keeps at
            // 1.
            float p = 1f - (now / initTransY);
            fpsView.setAlpha(Math.min(1f, p * 3f));
        });
        // phase 2: arc（sweep-angle 主动画分量）
        ValueAnimator aArc = 记(ValueAnimator.ofFloat(0f, 360f));
        aArc.setDuration(260);
        aArc.setInterpolator(new DecelerateInterpolator(1.5f));
        // Stores each sweep so the letter fade that follows keeps drawing the full ring.
        aArc.addUpdateListener(a -> drawIcon(sweepCurrent[0] = (Float) a.getAnimatedValue(), 0f));
        // phase 2b: F P S 字样渐入
        ValueAnimator aCheck = 记(ValueAnimator.ofFloat(0f, 1f));
        aCheck.setDuration(180);
        aCheck.setInterpolator(new DecelerateInterpolator(1.5f));
        aCheck.addUpdateListener(a -> {
            progressHolder[0] = (Float) a.getAnimatedValue();
            drawIcon(sweepCurrent[0], progressHolder[0]);
        });
        // phase 3: widen
        ValueAnimator aExp = 记(ValueAnimator.ofFloat(startW, fs));
        aExp.setDuration(300);
        aExp.setInterpolator(new DecelerateInterpolator(1.5f));
        aExp.addUpdateListener(a -> {
            clipW = (Float) a.getAnimatedValue();
            if (fpsCard != null) fpsCard.invalidateOutline();
            // Widening progress 0..1, where max(1, …) keeps the divisor positive. The number
            // appears only after 30%: at p 0.65 its alpha is 0.5.
            float p = Math.max(0f, Math.min(1f, (clipW - startW) / Math.max(1f, (float) fs - startW)));
            iconV.setTranslationX(iconInitTransX * (1f - p));
            valueV.setAlpha(Math.max(0f, (p - 0.3f) / 0.7f));
        });

        aEnter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The arc waits for the slide-in to end; once the ring completes, the letters and
                // the widening start together.
                aArc.start();
            }
        });
        aArc.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                aCheck.start();
                aExp.start();
            }
        });

        aEnter.start();
        // Counting starts now, so the first tick a second later also averages over the entrance
        // animation.
        sampleCount = 0;
        sampleStartNanos = System.nanoTime();
        startSampling();
        startTick();
    }

    public static void hide() {
        if (!on) return;
        // Cleared first so the frame callback and the tick stop themselves.
        on = false;
        stopSampling();
        // Skips the animation when init() never built the views.
        if (fpsView == null) return;
        停动画();
        final int startW = fullWidth;
        final int endW = cardSize;
        final float fullWidthLocal = startW;
        ValueAnimator aWide = 记(ValueAnimator.ofFloat(startW, endW));
        aWide.setDuration(240);
        aWide.setInterpolator(new DecelerateInterpolator(1.8f));
        aWide.addUpdateListener(a -> {
            clipW = (Float) a.getAnimatedValue();
            if (fpsCard != null) fpsCard.invalidateOutline();
            // The same progress mapping as the widening, run backwards: the number is gone after
            // 70% of the shrink and the icon slides back to the centre.
            float p = Math.max(0f, Math.min(1f, (clipW - endW) / Math.max(1f, fullWidthLocal - endW)));
            iconV.setTranslationX(iconInitTransX * (1f - p));
            valueV.setAlpha(Math.max(0f, (p - 0.3f) / 0.7f));
        });

        ValueAnimator aExit = 记(ValueAnimator.ofFloat(0f, initTransY));
        aExit.setDuration(260);
        aExit.setInterpolator(new AccelerateInterpolator(1.5f));
        aExit.addUpdateListener(a -> {
            float now = (Float) a.getAnimatedValue();
            fpsView.setTranslationY(now);
            // abs keeps p within 0..1; scaled by 1.5, the card stays opaque for the first third of
            // the rise and then fades to 0 at the top.
            float p = 1f - Math.abs(now / initTransY);
            fpsView.setAlpha(Math.max(0f, p * 1.5f));
        });
        aExit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Once hidden, the views stay attached so the next show() can reuse them.
                if (fpsView != null) fpsView.setVisibility(View.GONE);
                // The placeholder is shown on the next entrance until the first tick.
                if (valueV != null) valueV.setText("--.-");
            }
        });
        aWide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The slide-out waits for the narrowing to finish.
                aExit.start();
            }
        });
        aWide.start();
    }

    // The entrance and exit animators. Each show() and hide() stops the other's, so a late exit can't
    // hide a card just shown again; destroy() stops them before it clears the views they draw on.
    private static final java.util.List<ValueAnimator> 动画 = new java.util.ArrayList<>();
    private static ValueAnimator 记(ValueAnimator a) { 动画.add(a); return a; }
    private static void 停动画() {
        // Listeners are removed before cancel(), because cancelling still fires onAnimationEnd,
        // which would start the next phase or hide the card.
        for (ValueAnimator a : 动画) { a.removeAllListeners(); a.removeAllUpdateListeners(); a.cancel(); }
        动画.clear();
    }

    public static void destroy() {
        // Clearing every field below makes the next show() rebuild the views through init().
        on = false;
        stopSampling();
        停动画();
        FrameLayout host = DynamicIsland.overlayView();
        if (fpsView != null && host != null) {
            try {
                host.removeView(fpsView);
            } catch (Throwable t) {
            }
        }
        fpsView = null;
        fpsCard = null;
        iconV = null;
        valueV = null;
        bmp = null;
        canvas = null;
        paint = null;
        rectF = null;
        sampleCb = null;
        tickRunnable = null;
    }

    /**
     * Reapplies the top margin, for example after rotation, using calcTop(), which doubles the gap
     * sideways; it does nothing before init().
     */
    public static void refreshPosition() {
        if (fpsView == null) return;
        try {
            ViewGroup.LayoutParams lp = fpsView.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).topMargin = calcTop() + (int) Math.floor(density * 16);
                fpsView.setLayoutParams(lp);
            }
        } catch (Throwable t) {
        }
    }

    private static void startSampling() {
        // Keeps only one frame-callback chain running at a time.
        if (sampleCb != null) return;
        final Choreographer ch = Choreographer.getInstance();
        sampleCb = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long t) {
                // Returning without reposting ends the chain once on is false.
                if (!on) return;
                sampleCount++;
                // Reposting from inside doFrame counts one frame for each vsync while on is set.
                ch.postFrameCallback(sampleCb);
            }
        };
        ch.postFrameCallback(sampleCb);
    }

    private static void stopSampling() {
        // Nulling lets the next startSampling() post a fresh callback; the running chain ends
        // through the on check.
        sampleCb = null;
    }

    private static void startTick() {
        // The runnable is built once and reused by later show() calls.
        if (tickRunnable == null) {
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!on) return;
                    long now = System.nanoTime();
                    double dt = (now - sampleStartNanos) / 1e9;
                    // The rate is frames over elapsed seconds: 59 frames in 0.98 s shows 60.2.
                    double fps = dt > 0 ? sampleCount / dt : 0;
                    if (valueV != null) valueV.setText(String.format("%.1f", fps));
                    sampleCount = 0;
                    sampleStartNanos = now;
                    // Reschedules itself, and ends at the first run after on turns false.
                    handler.postDelayed(this, 1000L);
                }
            };
        }
        // The first reading appears one second after show().
        handler.postDelayed(tickRunnable, 1000L);
    }
}
