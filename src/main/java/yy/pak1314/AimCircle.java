package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SweepGradient;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** The FOV circle: a ring of radius fov px in the middle of the screen, in a touch-through overlay. */
public final class AimCircle {
    private AimCircle() {}

    private static final int[] 彩虹 = {0xFFFF0040, 0xFFFFD500, 0xFF00FF55, 0xFF00D5FF, 0xFF8000FF, 0xFFFF0040};
    private static View 视图;
    private static WindowManager.LayoutParams 参数;
    private static boolean 渐变 = false;
    private static int 半径 = 0;

    private static int 线宽() { return Math.max(2, UI.dp(2)); }

    /** Shows the circle, or resizes the one shown in place. */
    public static void show(int fov) {
        半径 = Math.max(1, fov);
        int size = 半径 * 2 + 线宽() * 2;
        if (视图 != null && 视图.getParent() != null) {
            if (参数.width != size) {
                参数.width = size; 参数.height = size;
                try { ((WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(视图, 参数); } catch (Throwable ignored) {}
            }
            视图.invalidate();
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        View v = new View(UI.ctx()) {
            @Override protected void onDraw(Canvas c) {
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                paint.setStrokeWidth(线宽());
                paint.setShader(渐变 ? new SweepGradient(cx, cy, 彩虹, null) : null);
                paint.setColor(0xFFFFFFFF);
                c.drawCircle(cx, cy, 半径, paint);
            }
        };
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, Overlays.type(),
                Overlays.touchThrough() | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        lp.alpha = Overlays.alpha(1f);
        if (Overlays.add(v, lp)) { 视图 = v; 参数 = lp; }
    }

    public static void hide() {
        if (视图 != null) {
            try { ((WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(视图); } catch (Throwable ignored) {}
        }
        视图 = null; 参数 = null;
    }

    /** Rainbow stroke when on, white when off; kept for the next show while hidden. */
    public static void setGradient(boolean on) {
        渐变 = on;
        if (视图 != null) 视图.invalidate();
    }
}
