/*
 * Plays a full-screen success animation over other apps, in which a green outlined circle grows
 * from the screen centre with cubic easing, a check mark fades in near the end, and the window is
 * then removed. start checks overlay permission, builds a translucent top-most SurfaceView, adds
 * it through Overlays and calls animLoop. animLoop draws one frame, advances t by 0.012 and
 * reposts itself on the main-thread handler every 16 ms. That makes 84 frames, roughly 1.3 s,
 * before stop is posted 600 ms later. All state is static, so one animation runs at a time.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public final class SuccessAnim {

    private SuccessAnim() {}

    private static SurfaceView sv;
    private static SurfaceHolder holder;
    private static Paint paint;
    private static WindowManager wm;
    private static final Handler H = new Handler(Looper.getMainLooper());

    private static boolean running = false;
    /**
     * t advances by 0.012 per frame, and animLoop ends the draw phase once it reaches 1.
     */
    private static double t; // 0 -> 1
    private static final long ANIM_SPEED = 16; // ms
    private static final double MAX_RADIUS_RATE = 0.3;
    private static final int CIRCLE_COLOR = 0xFF71FF7F;
    private static final long HIDE_DELAY = 600;

    /** 真实全屏尺寸（含状态栏/导航栏区域），取不到时退回 DisplayMetrics。 */
    private static void getRealSize(Point out) {
        int rw = 0, rh = 0;
        try {
            UI.display().getRealSize(out);
            rw = out.x;
            rh = out.y;
        } catch (Throwable ignored) {}
        // This branch also covers getRealSize throwing, since rw and rh then stay 0.
        if (rw <= 0 || rh <= 0) {
            DisplayMetrics dm = UI.ctx().getResources().getDisplayMetrics();
            out.x = dm.widthPixels;
            out.y = dm.heightPixels;
        }
    }

    public static void start() {
        if (running) return;
        // 悬浮窗权限
        try {
            // Without overlay permission the window cannot be shown, so start returns before
            // creating anything and running stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(UI.ctx())) {
                Toast.makeText(UI.ctx(), "请开启悬浮窗权限", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Throwable e) {}

        // This is a 4 dp stroke, for example 12 px at density 3.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, UI.ctx().getResources().getDisplayMetrics());

        int type = Overlays.type();
        int flags = Overlays.touchThrough() | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        sv = new SurfaceView(UI.ctx());
        // 置于顶层
        sv.setZOrderOnTop(true);
        // 透明背景
        sv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // 软件绘制
        sv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            flags,
            PixelFormat.TRANSLUCENT
        );
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // The whole window is drawn at 79% opacity on top of the circle colour's own alpha.
        lp.alpha = 0.79f;
        lp.x = 0;
        lp.y = 0;

        holder = sv.getHolder();
        paint = new Paint();
        paint.setColor(CIRCLE_COLOR);
        paint.setStyle(Paint.Style.STROKE); // 空心
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        wm = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);

        // Resetting t here makes each start replay from an empty circle.
        t = 0;
        running = true;
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {}
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            // Ending the loop here stops further lockCanvas calls on a surface that no longer
            // exists.
            @Override public void surfaceDestroyed(SurfaceHolder h) { running = false; }
        });
        // No frames are drawn when the window could not be added.
        if (!Overlays.add(sv, lp)) {
            // 添加失败，动画没法继续
            running = false;
            return;
        }
        animLoop();
    }

    private static void animLoop() {
        if (!running) return;
        if (t >= 1) {
            // 到头后保持一会再清除
            H.postDelayed(SuccessAnim::stop, HIDE_DELAY);
            return;
        }
        // 缓动（ease-in-out cubic）
        double prog = t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
        int w = sv.getWidth(), h = sv.getHeight();
        if (w <= 0 || h <= 0) {
            // surface 还没就绪，拿真实全屏尺寸
            Point p = new Point();
            getRealSize(p);
            w = p.x; h = p.y;
        }
        float cx = w / 2f, cy = h / 2f;
        // At full progress a 1080 × 2400 surface gets a radius of 0.3 × 1080 = 324 px.
        float r = (float) (Math.min(w, h) * MAX_RADIUS_RATE * prog);

        // 绘制圆
        Canvas canvas = null;
        try {
            // lockCanvas returns null while the surface is not ready, in which case the frame is
            // skipped but t still advances.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // The translucent surface keeps its last contents, so each frame clears to
                // transparent before redrawing.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawCircle(cx, cy, r, paint);
                // 绘制对号
                if (prog > 0.65) { // 对号在圆快画完时出现
                    double pprog = (prog - 0.65) / 0.35;
                    // The check fades in over the last 35% of prog, so prog = 0.825 gives pprog
                    // 0.5 and alpha 127. Its points are fractions of r, so it scales with the
                    // circle.
                    int alpha = (int) Math.min(255, pprog * 255);
                    paint.setAlpha(alpha);
                    // 画对号（基于中心点 cx, cy 和圆半径 r）
                    Path tick = new Path();
                    tick.moveTo(cx - r * 0.32f, cy);
                    tick.lineTo(cx - r * 0.12f, cy + r * 0.28f);
                    tick.lineTo(cx + r * 0.38f, cy - r * 0.22f);
                    canvas.drawPath(tick, paint);
                    // The paint is shared with the circle, which must start each frame opaque.
                    paint.setAlpha(255); // 恢复
                }
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable ignored) {}

        t += 0.012;

        H.postDelayed(SuccessAnim::animLoop, ANIM_SPEED);
    }

    public static void stop() {
        // sv is still set when a destroyed surface ended the loop, and its window must go too.
        if (sv == null) return;
        running = false;
        if (wm != null && sv != null) {
            try { wm.removeView(sv); } catch (Throwable e) {}
        }
        // Clearing sv makes any later stop, such as one still posted from animLoop, return at
        // once.
        sv = null;
        holder = null;
    }
}
