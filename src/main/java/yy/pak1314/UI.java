/*
 * Keeps a stack of live activities so any code can reach the current one, or App.get() when there
 * is none, as a Context, and builds pixel sizing, main-thread posting, background threads and
 * hints on top of that. init pushes an activity, 退场 removes it, and act reads the top, so density,
 * dp, size and the screen readers follow whichever activity is current. Between 设对话框密度系统 and
 * 清对话框密度, the system density overrides the context density.
 */
package yy.pak1314;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/** 当前 Activity 与全局小工具：尺寸换算、主线程/后台执行、提示。 */
@SuppressWarnings("deprecation")
public final class UI {
    private UI() {}

    /**
     * One handler on the main looper serves runUi, task and handler(), so every posted runnable
     * runs on the main thread in post order.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    // Activities that called init and have not yet called 退场; the last one is current.
    private static final ArrayList<Activity> ACTS = new ArrayList<>();
    // Non-zero while a dialog is built at the system density (设对话框密度系统 .. 清对话框密度).
    private static volatile float 对话框密度;

    // ====== 当前 Activity ======
    public static void init(Activity a) {
        // Removing first keeps each activity in the list once and moves a re-initialised one to
        // the top, so act() returns the latest init; a LogicEngine.apply failure is only logged,
        // so init itself does not throw it.
        synchronized (ACTS) { ACTS.remove(a); ACTS.add(a); }
        try { LogicEngine.apply(); } catch (Throwable t) { CrashGuard.logOnly("UI.init", t); }
    }
    public static void 退场(Activity a) { synchronized (ACTS) { ACTS.remove(a); } }
    public static Activity act() { synchronized (ACTS) { return ACTS.isEmpty() ? null : ACTS.get(ACTS.size() - 1); } }
    public static Context ctx() { Activity a = act(); return a != null ? a : App.get(); }

    // ====== 尺寸 ======
    public static float density() {
        // The volatile field is read once into a local, so a clear that lands between the check
        // and the return cannot yield 0.
        float d = 对话框密度;
        return d > 0 ? d : ctx().getResources().getDisplayMetrics().density;
    }
    /**
     * Rounds to nearest: 10dp at density 1.5 is floor(15.5) = 15 px, and 1.5dp at density 2 is
     * floor(3.5) = 3.
     */
    public static int dp(float v) { return (int) Math.floor(v * density() + 0.5f); }
    /** "fill"/"match_parent" → MATCH_PARENT，"wrap"/"wrap_content" → WRAP_CONTENT，"12dp"、"12sp"、"12px"；无单位按像素。 */
    public static int size(String v) {
        if (v == null) return ViewGroup.LayoutParams.WRAP_CONTENT;
        v = v.trim();
        switch (v) {
            case "fill": case "match_parent": case "fill_parent": return ViewGroup.LayoutParams.MATCH_PARENT;
            case "wrap": case "wrap_content": return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        float n;
        // Only trailing lowercase letters are stripped, so "12DP" or "abc" fail to parse and give
        // 0; "12.7px" strips to 12.7, and the last line truncates it to 12.
        try { n = Float.parseFloat(v.replaceAll("[a-z]+$", "")); } catch (Exception e) { return 0; }
        if (v.endsWith("dp") || v.endsWith("dip")) return dp(n);
        if (v.endsWith("sp")) return (int) Math.floor(n * ctx().getResources().getDisplayMetrics().scaledDensity + 0.5f);
        return (int) n;
    }
    public static void 设对话框密度系统() { 对话框密度 = android.content.res.Resources.getSystem().getDisplayMetrics().density; }
    public static void 清对话框密度() { 对话框密度 = 0; }
    public static Display display() {
        return ((WindowManager) ctx().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
    private static android.graphics.Point real() { android.graphics.Point p = new android.graphics.Point(); display().getRealSize(p); return p; }
    /**
     * Any failure while reaching the display gives 0 instead of an exception.
     */
    public static int screenW() { try { return real().x; } catch (Throwable t) { return 0; } }
    public static int screenH() { try { return real().y; } catch (Throwable t) { return 0; } }

    // ====== 线程 ======
    public static Handler handler() { return H; }
    public static void runUi(Runnable r) {
        // On the main thread the runnable runs before runUi returns; from any other thread it is
        // only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else H.post(r);
    }
    /**
     * Always posts, even from the main thread, so ms = 0 still waits until the current message
     * finishes.
     */
    public static void task(long ms, Runnable r) { H.postDelayed(r, ms); }
    public static void bgThread(Runnable r) { new Thread(后台包装(r), "yy-bg").start(); }
    /** 包一层：异常只记日志，不让线程或主循环崩溃。 */
    public static Runnable 后台包装(Runnable r) {
        return () -> { try { r.run(); } catch (Throwable t) { CrashGuard.logOnly("UI.后台包装", t); } };
    }

    // ====== 提示 ======
    public static void hint(String s) { runUi(() -> DynamicIsland.hint(s)); }

    // ====== 窗口 ======
    /** 内容铺到状态栏和导航栏下面，两栏透明；深色图标用于浅色背景。 */
    public static void 铺满系统栏(Window w, boolean 深色图标) {
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Cutout mode exists only from Android P, so older versions keep their default cutout
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            w.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (深色图标) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(f);
    }
}
