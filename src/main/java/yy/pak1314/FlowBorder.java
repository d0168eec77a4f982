/*
 * Draws a moving rainbow frame around the screen using four thin overlay windows, one per edge,
 * each backed by its own GradientDrawable. start() checks overlay permission and sizes the border
 * from 3 dp. It then places the strips with 布局窗口 and registers a display listener that places them
 * again when rotation or resolution changes. ANIM then runs every FLOW_SPEED ms on the main-looper
 * handler: it shifts the shared BUF colour array by one step and pushes it into all four
 * drawables. stop() clears the flag, listener, callback and every window reference, so a later
 * start() adds fresh windows. All state is static and guarded by running, so only one frame exists
 * at a time.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public final class FlowBorder {
    private FlowBorder() {}

    // 彩虹渐变（30 种颜色，循环流动）
    private static final int[] RAINBOW = {
        0xFFFF0040, 0xFFFF2A00, 0xFFFF5500, 0xFFFF8000,
        0xFFFFAA00, 0xFFFFD500, 0xFFFFFF00, 0xFFD5FF00,
        0xFFAAFF00, 0xFF80FF00, 0xFF55FF00, 0xFF00FF2A,
        0xFF00FF55, 0xFF00FF80, 0xFF00FFAA, 0xFF00FFD5,
        0xFF00FFFF, 0xFF00D5FF, 0xFF00AAFF, 0xFF0080FF,
        0xFF0055FF, 0xFF2A00FF, 0xFF5500FF, 0xFF8000FF,
        0xFFAA00FF, 0xFFD500FF, 0xFFFF00D5, 0xFFFF00AA,
        0xFFFF0080, 0xFFFF0055
    };
    private static final int N = RAINBOW.length;

    // 流动速度：越大越慢
    private static final long FLOW_SPEED = 50;

    private static WindowManager wm;
    private static View topV, bottomV, leftV, rightV;
    private static WindowManager.LayoutParams tp, bp, lp, rp;
    private static GradientDrawable gdTop, gdBottom, gdLeft, gdRight;
    /**
     * Guards start and stop, and is checked by ANIM and the display listener so callbacks that
     * arrive after stop do nothing.
     */
    private static boolean running = false;

    // 颜色缓冲（动画复用）
    private static final int[] BUF = new int[N + 1];
    /**
     * Grows by one per ANIM tick without wrapping; updateColors folds it back into 0..N-1.
     */
    private static int offset = 0; // 彩虹偏移（循环）

    // 边框厚度（像素）
    private static int borderW = 3;

    // 防抖：当前已铺设到的屏幕尺寸（逻辑宽高）
    private static int 已用宽 = -1, 已用高 = -1;

    // 变化监听（旋转/分辨率）
    private static DisplayManager.DisplayListener 显示监听;

    // 更新颜色缓冲（线性彩虹循环，由左到右）
    private static void updateColors(int offset) {
        // Fills BUF[k] = RAINBOW[(offset + k - 1) mod N] for k = 0..N-1, then repeats
        // RAINBOW[offset] as stop N. With offset 1 this gives RAINBOW[0]..RAINBOW[29] followed by
        // RAINBOW[1]. The double modulo keeps negative sums in range, e.g. offset 0 and i 1 give
        // -1, which maps to 29.
        for (int i = 1; i <= N; i++)
            BUF[i - 1] = RAINBOW[((offset + i - 2) % N + N) % N];
        // 收尾闭合色
        BUF[N] = RAINBOW[(offset % N + N) % N];
    }

    // 构建悬窗参数（显示层统一）
    private static WindowManager.LayoutParams params(int w, int h) {
        // All four strips share these flags, the translucent format and a 0.79 window alpha.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
            w, h, Overlays.type(),
            Overlays.touchThrough() | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT);
        p.alpha = 0.79f;
        return p;
    }

    // 实时获取物理宽高（返回给定 Point：x=宽,y=高）
    private static void 物理屏(Point out) {
        // getRealSize reports the full physical display; if it throws or returns a non-positive
        // side, the display metrics size is used instead.
        try { 
            wm.getDefaultDisplay().getRealSize(out); 
        }
        catch (Throwable ignore) { 
            out.set(UI.ctx().getResources().getDisplayMetrics().widthPixels, 
                   UI.ctx().getResources().getDisplayMetrics().heightPixels); 
        }
        if (out.x <= 0 || out.y <= 0) 
            out.set(UI.ctx().getResources().getDisplayMetrics().widthPixels, 
                   UI.ctx().getResources().getDisplayMetrics().heightPixels);
    }

    // 开启流光边框（按当前物理尺寸铺满并开启监听）
    public static void start() {
        if (running) return;
        try {
            // Without overlay permission on API 23 and above, shows a toast and returns before any
            // state changes, so running stays false; a failure of the check itself is ignored and
            // setup goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(UI.ctx())) {
                Toast.makeText(UI.ctx(), "请开启悬浮窗权限", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Throwable ignore) {}

        // 以 3dp 转像素作为厚度（最小 2px）
        int px = (int) Math.floor(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 3f, UI.ctx().getResources().getDisplayMetrics()) + 0.5);
        // Rounds 3 dp to the nearest pixel, e.g. density 2.75 gives 8.25 + 0.5, floored to 8 px;
        // results under 2 are raised to 2.
        borderW = px < 2 ? 2 : px;

        wm = (WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE);

        // 取实时物理尺寸（rawW 横向、rawH 纵向）
        Point raw = new Point();
        物理屏(raw);
        int rawW = raw.x, rawH = raw.y;

        // 四条色带视图
        topV = new View(UI.ctx()); 
        bottomV = new View(UI.ctx());
        leftV = new View(UI.ctx()); 
        rightV = new View(UI.ctx());

        // 顶/底横向渐变，左/右纵向渐变
        // 顶端：从左到右（LEFT_RIGHT）
        updateColors(1);
        gdTop = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, BUF); 
        gdTop.setShape(GradientDrawable.RECTANGLE);
        // 底端：从左到右（LEFT_RIGHT）
        updateColors(1);
        gdBottom = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, BUF); 
        gdBottom.setShape(GradientDrawable.RECTANGLE);
        // 左侧：上→下（TOP_BOTTOM）
        updateColors(1);
        gdLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, BUF); 
        gdLeft.setShape(GradientDrawable.RECTANGLE);
        // 右侧：上→下（TOP_BOTTOM）
        updateColors(1);
        gdRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, BUF); 
        gdRight.setShape(GradientDrawable.RECTANGLE);

        topV.setBackground(gdTop); 
        bottomV.setBackground(gdBottom);
        leftV.setBackground(gdLeft); 
        rightV.setBackground(gdRight);

        // 初次按物理尺寸摆放四条色带
        布局窗口(rawW, rawH);

        // 注册显示监听（旋转/分辨率）
        注册显示监听();

        // Matches the colours painted above; the first tick moves it to 2 and the loop keeps going
        // until stop().
        offset = 1; 
        running = true; 
        handler.post(ANIM);
    }

    // 根据尺寸铺设四边（自动防抖/自动调整 w/h）
    private static void 布局窗口(int rawW, int rawH) {
        // Does nothing before start() has set wm.
        if (wm == null) return;

        // 判断横屏：用 Display 旋转角
        int rot = 0; 
        try { 
            rot = wm.getDefaultDisplay().getRotation(); 
        } catch (Throwable ignore) {}
        // Picks the long side as width when rotated 90 or 270, e.g. raw 1080x2400 at ROTATION_90
        // gives a logical 2400x1080, so the strips follow the current orientation.
        boolean 横屏 = (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270);

        // 横屏时宽取长边，竖屏时宽取短边
        int logicalW = 横屏 ? Math.max(rawW, rawH) : Math.min(rawW, rawH);
        int logicalH = 横屏 ? Math.min(rawW, rawH) : Math.max(rawW, rawH);

        // 防抖：尺寸无变化则不重设参数
        if (logicalW == 已用宽 && logicalH == 已用高) return;
        // Recorded before the strips are placed, so a later event with the same logical size
        // returns early.
        已用宽 = logicalW; 已用高 = logicalH;

        // 顶/底：宽=逻辑宽；高=borderW
        if (tp == null) {
            // A failed add resets the params to null, so the next size change tries adding this
            // strip again instead of updating it.
            tp = params(logicalW, borderW); 
            tp.gravity = Gravity.TOP | Gravity.LEFT; 
            tp.x = 0; 
            tp.y = 0;
            if (!Overlays.add(topV, tp)) tp = null;
        } else 更新窗口(topV, tp, logicalW, borderW, 0, 0, Gravity.TOP | Gravity.LEFT);

        if (bp == null) {
            bp = params(logicalW, borderW); 
            bp.gravity = Gravity.TOP | Gravity.LEFT; 
            bp.x = 0; 
            // Puts the strip flush with the lower edge, e.g. 2400 - 8 = 2392.
            bp.y = logicalH - borderW;
            if (!Overlays.add(bottomV, bp)) bp = null;
        } else 更新窗口(bottomV, bp, logicalW, borderW, 0, logicalH - borderW, Gravity.TOP | Gravity.LEFT);

        // 左/右：宽=borderW；高=逻辑高
        if (lp == null) {
            lp = params(borderW, logicalH); 
            lp.gravity = Gravity.TOP | Gravity.LEFT; 
            lp.x = 0; 
            lp.y = 0;
            if (!Overlays.add(leftV, lp)) lp = null;
        } else 更新窗口(leftV, lp, borderW, logicalH, 0, 0, Gravity.TOP | Gravity.LEFT);

        if (rp == null) {
            rp = params(borderW, logicalH); 
            rp.gravity = Gravity.TOP | Gravity.LEFT; 
            // Puts the strip flush with the right edge, e.g. a 1080-wide screen with an 8 px
            // border gives x = 1072.
            rp.x = logicalW - borderW; 
            rp.y = 0;
            if (!Overlays.add(rightV, rp)) rp = null;
        } else 更新窗口(rightV, rp, borderW, logicalH, logicalW - borderW, 0, Gravity.TOP | Gravity.LEFT);
    }

    // 更新悬窗布局（尺寸/位姿统一）
    private static void 更新窗口(View v, WindowManager.LayoutParams p, int w, int h, int x, int y, int g) {
        // Changes the params object already attached to the window and re-applies it; a failure
        // such as a view that is no longer attached is ignored.
        try { 
            p.width = w; 
            p.height = h; 
            p.x = x; 
            p.y = y; 
            p.gravity = g; 
            wm.updateViewLayout(v, p); 
        } catch (Throwable ignore) {}
    }

    // 注册/注销显示监听（变化时重布局，自动取物理尺寸）
    private static void 注册显示监听() {
        try {
            DisplayManager dm = (DisplayManager) UI.ctx().getSystemService(Context.DISPLAY_SERVICE);
            // Registers at most once; a null handler delivers callbacks on the looper of the
            // thread that calls start().
            if (dm != null && 显示监听 == null) {
                显示监听 = new DisplayManager.DisplayListener() {
                    @Override 
                    public void onDisplayAdded(int displayId) {}
                    @Override 
                    public void onDisplayRemoved(int displayId) {}
                    @Override 
                    public void onDisplayChanged(int displayId) {
                        try {
                            // Reacts only to the default display while running, and reads a fresh
                            // physical size so 布局窗口 can compare it with the last placed size.
                            if (!running || displayId != Display.DEFAULT_DISPLAY || wm == null) return;
                            Point p = new Point(); 
                            物理屏(p); 
                            布局窗口(p.x, p.y);
                        } catch (Throwable ignore) {}
                    }
                };
                dm.registerDisplayListener(显示监听, null);
            }
        } catch (Throwable ignore) {}
    }

    private static void 注销显示监听() {
        try {
            if (显示监听 != null) {
                DisplayManager dm = (DisplayManager) UI.ctx().getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) dm.unregisterDisplayListener(显示监听);
                显示监听 = null;
            }
        } catch (Throwable ignore) {}
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    // 关闭：停动画、移除窗口、清引用与监听
    public static void stop() {
        // The flag is cleared first so any ANIM run already queued, or any listener event, returns
        // at once before the windows are torn down.
        if (!running) return;
        running = false; 
        注销显示监听();
        handler.removeCallbacks(ANIM);
        if (wm != null) { 
            try { wm.removeView(topV); } catch (Throwable ignore) {} 
            try { wm.removeView(bottomV); } catch (Throwable ignore) {} 
            try { wm.removeView(leftV); } catch (Throwable ignore) {} 
            try { wm.removeView(rightV); } catch (Throwable ignore) {}
        }
        topV = bottomV = leftV = rightV = null; 
        gdTop = gdBottom = gdLeft = gdRight = null;
        // 重置窗口参数与防抖尺寸，使再次开启时重新添加四条色带
        tp = bp = lp = rp = null;
        // -1 can never match a real size, so the next start() places all four strips again.
        已用宽 = 已用高 = -1;
    }

    // 动画主循环：四边读取同一计算缓冲色带，频率为 FLOW_SPEED
    private static final Runnable ANIM = new Runnable() {
        @Override 
        public void run() {
            // One colour step per tick: with 30 colours and 50 ms per tick, the rainbow shifts
            // through a full cycle every 1.5 s. All four edges read the same BUF, so they move in
            // step.
            if (!running) return;
            offset++;
            updateColors(offset);
            try { 
                gdTop.setColors(BUF); 
                gdBottom.setColors(BUF); 
                gdLeft.setColors(BUF); 
                gdRight.setColors(BUF); 
            } catch (Throwable ignore) {}
            // Runs again after FLOW_SPEED ms until stop() clears running or removes this callback.
            handler.postDelayed(this, FLOW_SPEED);
        }
    };
}
