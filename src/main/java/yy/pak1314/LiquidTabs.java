/*
 * Loads a tab-bar view class from a dex file at run time and works it only through reflection.
 * ensureLoaded copies the dex from assets into the files directory, loads it with a DexClassLoader
 * and caches the bar class and its listener interface. create builds an instance, passes the tab
 * list, selects index 0 and bridges taps to the local OnTabSelectedListener through a dynamic
 * proxy. 预热 builds one bar off screen, so loading and the first measure, layout and draw happen
 * before the bar is needed.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 液态玻璃底栏门面
 *
 *  动态加载 LiquidGlass.dex → 反射操作 LiquidBottomTabs
 */
public final class LiquidTabs {
    private LiquidTabs() {}

    /**
     * Both stay null until a load succeeds. create needs CLS, and attaches a listener only when
     * LISTENER_CLS is set.
     */
    private static Class<?> CLS;
    private static Class<?> LISTENER_CLS;
    /**
     * Set on the first attempt, so after a failure every later call returns false without
     * retrying.
     */
    private static boolean tried;

    public static synchronized boolean ensureLoaded() {
        if (CLS != null) return true;
        if (tried) return false;   // 只尝试加载一次
        tried = true;
        try {
            File dex = new File(App.get().getFilesDir(), "LiquidGlass.dex");
            // An existing non-empty copy is reused and is not compared with the asset.
            if (!dex.exists() || dex.length() <= 0) copyAsset("LiquidGlass.dex", dex);
            if (!dex.exists() || dex.length() <= 0) return false;
            File odex = new File(App.get().getFilesDir(), "odex");
            if (!odex.exists()) odex.mkdirs();
            // The app's class loader as parent lets the loaded class resolve Android and app
            // classes.
            DexClassLoader loader = new DexClassLoader(
                dex.getAbsolutePath(), odex.getAbsolutePath(),
                null, App.get().getClassLoader());
            CLS = loader.loadClass("com.liquidglass.java.miba.LiquidBottomTabs");
            LISTENER_CLS = loader.loadClass("com.liquidglass.java.miba.LiquidBottomTabs$OnTabSelectedListener");
            return true;
        } catch (Throwable e) {
            CLS = null;
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks until read returns no more bytes.
     */
    private static void copyAsset(String name, File to) throws Exception {
        // A copy that fails part-way is deleted, so the next launch copies again.
        try (InputStream is = App.get().getAssets().open(name);
             FileOutputStream fos = new FileOutputStream(to)) {
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
        } catch (Exception e) { to.delete(); throw e; }
    }

    public interface OnTabSelectedListener { void onTabSelected(View view, int index); }

    /** 创建液态玻璃底栏, tabs 每项 {"text"=String,"png"=String,"iconSize"=int}
     *  加载或创建失败返回 null。
     */
    public static View create(Context ctx, List<Map<String, Object>> tabs, OnTabSelectedListener listener) {
        if (!ensureLoaded()) return null;
        try {
            // Needs a public constructor taking Context and the methods setTabs(Object),
            // setSelectedIndex(int, boolean) and setOnTabSelectedListener. Any missing one lands
            // in the catch, and create returns null.
            Object obj = CLS.getConstructor(Context.class).newInstance(ctx);
            CLS.getMethod("setTabs", Object.class).invoke(obj, tabs);
            // 初始选中 index=0
            CLS.getMethod("setSelectedIndex", int.class, boolean.class).invoke(obj, 0, true);
            if (LISTENER_CLS != null && listener != null) {
                Object proxy = Proxy.newProxyInstance(
                    LISTENER_CLS.getClassLoader(),
                    new Class[]{ LISTENER_CLS },
                    new InvocationHandler() {
                        @Override public Object invoke(Object p, Method m, Object[] a) {
                            // Only two-argument onTabSelected calls are forwarded, with the second
                            // argument as the index and the bar itself as the view.
                            if ("onTabSelected".equals(m.getName()) && a != null && a.length == 2) {
                                listener.onTabSelected((View) obj, (Integer) a[1]);
                            }
                            return null;
                        }
                    });
                CLS.getMethod("setOnTabSelectedListener", LISTENER_CLS).invoke(obj, proxy);
            }
            return (View) obj;
        } catch (Throwable e) {
            return null;
        }
    }

    /** 预热:提前加载底栏并离屏测量、布局、绘制一次 */
    public static void 预热() {
        try {
            if (!ensureLoaded()) return;
            List<Map<String,Object>> tabs = new ArrayList<>();
            tabs.add(预热Tab("首页",    "res/drawable/home.png"));
            tabs.add(预热Tab("权限",    "res/drawable/qx.png"));
            tabs.add(预热Tab("文件",    "res/drawable/menu_func.png"));
            tabs.add(预热Tab("设置",   "res/drawable/settings.png"));
            View v = create(UI.ctx(), tabs, null);
            if (v == null) return;
            // Screen width by 72 dp, each at least 1 px, so measure never gets a zero exact size.
            int w = Math.max(1, UI.screenW());
            int h = Math.max(1, UI.dp(72f));
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                      View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            // A Canvas with no bitmap runs the view's draw code without keeping any pixels.
            v.draw(new Canvas());   // 离屏绘制一次
        } catch (Throwable ignored) {}
    }
    /**
     * Same map shape as the tabs LayoutHome builds: text, absolute icon path, icon size 24.
     */
    private static Map<String,Object> 预热Tab(String t, String png) {
        Map<String,Object> m = new HashMap<>();
        m.put("text", t); m.put("png", Assets.luaDir(png)); m.put("iconSize", 24);
        return m;
    }
}
