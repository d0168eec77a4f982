/*
 * Runs a one-shot callback when the home screen reports itself visible and wakes any thread
 * blocked waiting for that moment.
 */
package yy.pak1314;

/**
 * 主页可见时运行一次回调，并唤醒等待主页可见的线程。
 */
public final class SplashBridge {

    private SplashBridge() {}

    public static volatile Runnable onHomeVisible;
    private static volatile boolean homeShown;
    private static final Object visibleLock = new Object();

    /** 主页可见时调用 */
    public static void homeVisible() {
        // The callback is cleared before it runs, so a later homeVisible call does not run it
        // again.
        Runnable cb = onHomeVisible;
        if (cb != null) {
            onHomeVisible = null;
            try { cb.run(); } catch (Throwable ignored) {}
        }
        homeShown = true;
        synchronized (visibleLock) { visibleLock.notifyAll(); }
    }

    /** 阻塞等待主页可见（最多 timeoutMs 毫秒） */
    public static void 等首页可见(long timeoutMs) {
        // A wait ends on notify, timeout or interrupt, and a timeout of 0 waits without limit. The
        // flag is checked again under the lock to catch a signal that arrived before the wait.
        if (homeShown) return;
        synchronized (visibleLock) {
            if (homeShown) return;
            try { visibleLock.wait(timeoutMs); } catch (InterruptedException ignored) {}
        }
    }

    public static void clear() {
        onHomeVisible = null;
    }
}
