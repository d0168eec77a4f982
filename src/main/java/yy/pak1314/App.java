/*
 * Installs CrashGuard in every process, then, outside a ":crash" process, starts asset extraction
 * and two background warm-up threads. Both threads wait up to 10 s for SplashBridge's home-visible
 * signal so they stay off the first screen's path. The image thread also waits on Assets.await()
 * because it reads files that Assets.init copies. Every step swallows its own Throwable, so one
 * failed warm-up does not stop the others.
 */
package yy.pak1314;

import android.app.Application;
import android.content.Context;
import android.os.Build;

/**
 * 全局 Application
 *
 * 1. 安装全局 CrashGuard
 * 2. 非 :crash 进程：初始化 Assets 解压（后台线程，不阻塞启动）
 * 3. 启动后台 liquid dex 预热 + 资源预热线程
 */
public class App extends Application {

    /**
     * Set first thing in onCreate; get() returns null before then.
     */
    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Runs before the process check so the crash process is guarded too.
        CrashGuard.install(this);

        // :crash 子进程跳过整段初始化
        if (isCrashProcess()) return;

        // Assets.init 自带后台线程异步解压
        Assets.init(this);

        // 预触发 TouchFix
        TouchFix.applyAsync();

        // 后台预热：等首页可见（最多 10s）后加载 LiquidTabs，每步独立 try-catch
        new Thread(UI.后台包装(() -> {
            try { SplashBridge.等首页可见(10000L); } catch (Throwable ignored) {}
            try { LiquidTabs.ensureLoaded(); } catch (Throwable ignored) {}
        }), "liquid-dex-warm").start();
        new Thread(UI.后台包装(() -> {
            try {
                // 等首页可见 + Assets 解压完成后再预热
                SplashBridge.等首页可见(10000L);
                Assets.await();
                try { LayoutHome.预热视频(); } catch (Throwable ignored) {}
                // 预读常用图标到 Images 缓存
                try {
                    // Preloaded from the copied files directory, which is why this thread waits on
                    // Assets.await() first.
                    Images.preload(Assets.luaDir("res/drawable/icon.png"), 200);
                    String[] iconNames = {
                        "pubg_icon_round.png", "syn.png", "kyn.png", "ayn.png",
                        "spxx.png", "qx.png", "home.png", "settings.png", "menu_func.png"
                    };
                    for (String n : iconNames) {
                        // Each icon has its own try, so one unreadable file does not skip the rest
                        // of the list.
                        try { Images.preload(Assets.luaDir("res/drawable/" + n), 256); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }), "asset-image-preload").start();
    }

    private static boolean isCrashProcess() {
        try {
            // Matches any process whose name contains ":crash".
            String name = App.getProcessName();
            return name != null && name.contains(":crash");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 拿 App 实例供外部查 Context */
    public static Context get() { return sInstance; }

    /**
     * API 28+ 直接用 Application.getProcessName；低版本返回包名(主进程 == 包名)
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        Context ctx = get();
        // This literal is returned only when get() is still null.
        return ctx != null ? ctx.getPackageName() : "yy.pak.dl";
    }
}
