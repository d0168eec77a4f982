/*
 * Animates a snowfall overlay in which one transparent View draws 65 flakes (52 round dots and 13
 * six-armed crystals) from a shared static array, while a Choreographer frame callback moves the
 * flakes and invalidates that view each frame. start builds the view once, measures the area,
 * fills the array with scattered flakes, attaches the view and posts the callback. The callback
 * keeps reposting itself while running is true. stop clears running and the array, removes the
 * callback and detaches the view but keeps it for reuse. All state is static, so only one snowfall
 * exists at a time, and Choreographer.getInstance binds the loop to the looper of the thread that
 * first calls start.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * 原生 Android 下雪效果。
 *
 * 用 Choreographer 帧回调驱动雪花位置，每帧只重绘一个 View 上的所有雪花。
 * 该 View 加进容器最顶层，本身不可点击、不可获取焦点。
 */
public final class SnowEngine {

    private SnowEngine() {}

    // 雪花数量：小雪点 + 六角雪花
    private static final int COUNT_ROUND = 52;
    private static final int COUNT_HEX = 13;

    private static final class Flake {
        /**
         * The type picks the drawing pass, and resetFlake turns any value other than 2 into 1.
         */
        int type; // 1 小雪点, 2 六角雪花
        float x, y, r, vy, phase, swing, swingSpeed;
        int alpha;
    }

    /**
     * The array starts empty so onDraw and the frame callback can iterate before start, and stop
     * puts an empty array back.
     */
    private static Flake[] flakes = new Flake[0];
    private static boolean running = false;
    private static View snowView;
    private static Paint paint;
    private static Bitmap hexBmp;
    private static final Rect hexRect = new Rect();
    private static Choreographer cho;
    private static Choreographer.FrameCallback frameCb;
    private static long lastFrameTime = 0;

    // 绘制区域尺寸（单位：像素）
    private static float screenW = 1080, screenH = 2400, density = 1;

    private static final Random RND = new Random();

    // 六角雪花路径（单位坐标）：中心 + 六方向主线 + 每条主线两对分叉
    private static final Path HEX_PATH = buildHexPath();

    /**
     * Builds a crystal in unit coordinates: six spokes of length 1 at 60° steps, each with two
     * pairs of side branches splayed 36° (PI/5) to either side. A branch from 0.42 with length
     * 0.34 ends about 0.72 from the centre, and one from 0.7 with length 0.22 ends about 0.89 from
     * it, so the shape stays inside the unit circle that buildHexBitmap scales.
     */
    private static Path buildHexPath() {
        Path p = new Path();
        final float SPREAD = (float) (Math.PI / 5);
        float[] BRANCH_AT = {0.42f, 0.7f};
        float[] BRANCH_LEN = {0.34f, 0.22f};
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3;
            float cx = (float) Math.cos(ang);
            float cy = (float) Math.sin(ang);
            p.moveTo(0, 0);
            p.lineTo(cx, cy);
            float aL = (float) (ang + SPREAD);
            float aR = (float) (ang - SPREAD);
            for (int j = 0; j < 2; j++) {
                float d = BRANCH_AT[j], len = BRANCH_LEN[j];
                float px = cx * d, py = cy * d;
                p.moveTo(px, py); p.lineTo(px + (float)Math.cos(aL) * len, py + (float)Math.sin(aL) * len);
                p.moveTo(px, py); p.lineTo(px + (float)Math.cos(aR) * len, py + (float)Math.sin(aR) * len);
            }
        }
        return p;
    }

    /**
     * Returns a uniform float in [a, b), so rnd(12, 45) gives a base speed from 12 up to 45 before
     * density is applied.
     */
    private static float rnd(float a, float b) {
        return a + RND.nextFloat() * (b - a);
    }

    /**
     * Must run before flakes are reset, because resetFlake reads screenW, screenH and density.
     */
    private static void refreshScreen() {
        Context c = UI.ctx();
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        density = dm.density;
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        // 优先用实际容器尺寸
        ViewGroup ov = null;
        Object o = Globals.view("snowContainer");
        if (o instanceof ViewGroup) ov = (ViewGroup) o;
        // The container size wins only once it has been laid out, and a zero width or height keeps
        // the display value for that axis.
        if (ov != null) {
            int w = ov.getWidth(), h = ov.getHeight();
            if (w > 0) screenW = w;
            if (h > 0) screenH = h;
        }
        // This final guard keeps the wrap and recycle bounds from ever being zero or negative.
        if (screenW <= 0) screenW = 1080;
        if (screenH <= 0) screenH = 2400;
    }

    /**
     * With scatter true, y spreads from 0.8 screen heights above the top down to the bottom edge,
     * so the first frame is already full of snow. With scatter false, a recycled flake respawns
     * 20dp to a quarter screen above the top and drifts in unseen. In both cases x reaches 20dp
     * past each side.
     */
    private static void resetFlake(Flake s, boolean scatter) {
        s.x = rnd(-20 * density, screenW + 20 * density);
        s.y = scatter ? rnd(-screenH * 0.8f, screenH) : rnd(-screenH * 0.25f, -20 * density);
        if (s.type == 2) {
            // 六角雪花
            s.r = rnd(3.5f, 6.5f) * density;
            s.alpha = (int) Math.floor(rnd(150, 225));
        } else {
            // 小雪点
            s.type = 1;
            s.r = rnd(1.1f, 3.0f) * density;
            s.alpha = (int) Math.floor(rnd(90, 205));
        }
        // Multiplying by density keeps the speed in dp, so at density 3 a flake falls 36 to 135 px
        // per second.
        s.vy = rnd(12, 45) * density;   // 下落速度（px/s）
        s.phase = rnd(0, (float) Math.PI * 2);
        s.swing = rnd(6, 22) * density;  // 左右摆幅
        s.swingSpeed = rnd(0.3f, 0.9f);
    }

    // 预先画好的六角雪花位图，每帧直接贴图，避免逐帧光栅化路径
    private static void buildHexBitmap() {
        // The bitmap is built once and reused across start and stop cycles, and if building fails
        // hexBmp stays null and onDraw skips the crystal pass.
        if (hexBmp != null) return;
        try {
            final int S = 96; // 位图边长
            Bitmap bmp = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFAEDCFF);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeWidth(0.07936508f); // 单位笔宽，随下面 scale 一起放大
            // 单位坐标 → 以位图中心为原点放大
            c.translate(S / 2f, S / 2f);
            // At 40.32 px per unit the spoke tips land 40.32 px from the centre of the 96 px
            // bitmap, and 0.07936508 × 40.32 gives a 3.2 px stroke, so the drawing fits inside the
            // 48 px half-width.
            float scale = 40.32f;
            c.scale(scale, scale);
            c.drawPath(HEX_PATH, p);
            hexBmp = bmp;
        } catch (Throwable t) {
        }
    }

    private static void createView() {
        // The view and its paint are created once, and later starts reuse them.
        if (snowView != null) return;
        buildHexBitmap();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        snowView = new View(UI.ctx()) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (paint == null) return;
                // Dots are drawn before crystals, so crystals overlap dots. Style and colour are
                // reset each frame because this shared paint has its alpha changed for every
                // flake.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                paint.setShader(null);
                // 圆点雪
                for (Flake s : flakes) {
                    if (s.type != 1) continue;
                    paint.setAlpha(s.alpha);
                    canvas.drawCircle(s.x, s.y, s.r, paint);
                }
                // 六角雪花：预先画好的位图整张贴图
                if (hexBmp != null) {
                    for (Flake s : flakes) {
                        if (s.type != 2) continue;
                        float rr = s.r;
                        if (rr < 1) rr = 1;
                        // 贴图略大于雪花半径
                        int half = (int) (rr * 1.2f);
                        hexRect.set((int) (s.x - half), (int) (s.y - half),
                                (int) (s.x + half), (int) (s.y + half));
                        paint.setAlpha(s.alpha);
                        canvas.drawBitmap(hexBmp, null, hexRect, paint);
                    }
                }
            }
        };
        snowView.setClickable(false);
        snowView.setFocusable(false);
        snowView.setFocusableInTouchMode(false);
    }

    public static void start(ViewGroup overlayCont) {
        // A second start while snow is falling is ignored, so stop must come first.
        if (running) return;
        if (overlayCont == null) {
            UI.hint("下雪容器不可用");
            return;
        }
        createView();
        refreshScreen();
        if (cho == null) cho = Choreographer.getInstance();

        // Each start builds a fresh array, with dots in the first 52 slots and crystals after
        // them.
        flakes = new Flake[COUNT_ROUND + COUNT_HEX];
        for (int i = 0; i < COUNT_ROUND; i++) {
            Flake s = new Flake();
            s.type = 1;
            resetFlake(s, true);
            flakes[i] = s;
        }
        for (int i = 0; i < COUNT_HEX; i++) {
            Flake s = new Flake();
            s.type = 2;
            resetFlake(s, true);
            flakes[COUNT_ROUND + i] = s;
        }

        // 把 snowView 加进 overlay 容器最顶层
        try {
            // The view may still sit in a previous container, and addView needs a view without a
            // parent.
            if (snowView.getParent() != null) {
                ((ViewGroup) snowView.getParent()).removeView(snowView);
            }
            overlayCont.addView(snowView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlayCont.setVisibility(View.VISIBLE);
            overlayCont.bringToFront();
            overlayCont.setElevation(60);
        } catch (Throwable t) { /* 加入失败则不动画 */ }

        running = true;
        lastFrameTime = 0;

        // One callback instance is created and reused, so stop removes exactly the one posted
        // here.
        if (frameCb == null) {
            frameCb = frameTimeNanos -> {
                if (!running) return;
                if (!snowView.isShown()) {
                    // 不可见时不推进雪花，只重置计时并继续排下一帧
                    lastFrameTime = 0;
                    cho.postFrameCallback(frameCb);
                    return;
                }
                // 第一帧没有上一帧时间，dt 为 0，下面按 1/60 秒处理
                long prev = (lastFrameTime == 0) ? frameTimeNanos : lastFrameTime;
                float dt = (frameTimeNanos - prev) / 1e9f;
                lastFrameTime = frameTimeNanos;
                if (dt <= 0) dt = 1 / 60f;

                // After a 0.5 s stall a flake still moves only a tenth of a second's worth, for
                // example 13.5 px at 135 px/s.
                if (dt > 0.1f) dt = 0.1f; // 防跳帧大位移

                for (Flake s : flakes) {
                    s.y += s.vy * dt;
                    // 左右轻摆
                    s.phase += s.swingSpeed * dt;
                    s.x += (float) Math.cos(s.phase) * s.swing * dt;
                    // A flake is recycled only once its top edge has passed the bottom.
                    if (s.y - s.r > screenH) resetFlake(s, false);
                    // Each wrap target sits 10dp inside the trigger line on the other side, so a
                    // wrapped flake does not wrap straight back.
                    if (s.x < -30 * density) s.x = screenW + 20 * density;
                    else if (s.x > screenW + 30 * density) s.x = -20 * density;
                }
                try { snowView.invalidate(); } catch (Throwable t) {}
                // Reposting keeps the loop alive, so once running is false no new frame is
                // scheduled.
                if (running && frameCb != null) cho.postFrameCallback(frameCb);
            };
        }
        cho.postFrameCallback(frameCb);
    }

    public static void stop(ViewGroup overlayCont) {
        // The method returns early only while not running and before any view was created, so
        // repeated stops simply repeat the detach and the hide.
        if (!running && snowView == null) return;
        running = false;
        // With the array empty, any onDraw still pending draws nothing.
        flakes = new Flake[0];
        if (cho != null && frameCb != null) cho.removeFrameCallback(frameCb);
        try {
            if (snowView != null && snowView.getParent() != null) {
                ((ViewGroup) snowView.getParent()).removeView(snowView);
            }
        } catch (Throwable t) {}
        if (overlayCont != null) overlayCont.setVisibility(View.GONE);
    }

    public static boolean isRunning() {
        return running;
    }
}
