package yy.pak1314;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The one place where every overlay window is added. While YyAccessibilityService is connected the
 * windows are accessibility overlays, added through the service's WindowManager: they count as
 * trusted, so touches pass through them at full alpha. Otherwise they are ordinary app overlays,
 * which must stay below 0.8 alpha for touches to pass through them.
 */
public final class Overlays {
    private Overlays() {}

    /** Every view added here with its params, in adding order. Callers remove their windows themselves. */
    private static final List<Object[]> 已添加 = new ArrayList<>();

    private static Context 服务() {
        try { return YyAccessibilityService.instance(); } catch (Throwable t) { return null; }
    }

    public static int type() {
        return 服务() != null ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /** Flags of a window that neither takes touches nor focus. */
    public static int touchThrough() {
        return WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }

    public static float alpha(float a) {
        return type() == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY ? a : Math.min(a, 0.79f);
    }

    private static WindowManager 窗口(int type) {
        Context c = type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY ? 服务() : null;
        if (c == null) c = UI.ctx();
        return (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Adds the window; false when it could not be added. An accessibility type without the service falls back to an app overlay. */
    public static boolean add(View v, WindowManager.LayoutParams lp) {
        try {
            if (lp.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && 服务() == null) {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                lp.alpha = Math.min(lp.alpha, 0.79f);
            }
            窗口(lp.type).addView(v, lp);
        } catch (Throwable t) {
            return false;
        }
        synchronized (已添加) {
            for (Iterator<Object[]> it = 已添加.iterator(); it.hasNext(); ) if (it.next()[0] == v) it.remove();
            已添加.add(new Object[]{v, lp});
        }
        return true;
    }

    /** Re-adds every overlay still shown whose type is no longer type(), e.g. once accessibility is granted, with the same params; app overlays keep alpha below 0.8. */
    public static void refreshAll() {
        List<Object[]> list;
        synchronized (已添加) { list = new ArrayList<>(已添加); }
        int t = type();
        for (Object[] e : list) {
            View v = (View) e[0];
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) e[1];
            if (v.getParent() == null) {
                synchronized (已添加) { 已添加.remove(e); }
                continue;
            }
            if (lp.type == t) continue;
            try { 窗口(lp.type).removeViewImmediate(v); } catch (Throwable ignored) {}
            lp.type = t;
            lp.alpha = alpha(lp.alpha);
            add(v, lp);
        }
    }
}
