/*
 * Publishes the connected accessibility service in a static field for Overlays, and asks Overlays
 * to refresh on the main thread whenever the service connects or goes away; events and interrupts
 * are ignored.
 */
package yy.pak1314;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * 本应用的无障碍服务。连接后 Overlays 经它的 WindowManager 添加无障碍覆盖层（触摸可穿透），
 * Perms.accessibilityOk() 在系统设置里找的就是它。
 */
public class YyAccessibilityService extends AccessibilityService {

    private static volatile YyAccessibilityService 实例;

    /** 已连接的服务；未连接为 null。 */
    public static YyAccessibilityService instance() { return 实例; }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        实例 = this;
        UI.runUi(Overlays::refreshAll);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    @Override public boolean onUnbind(Intent intent) {
        断开();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        断开();
        super.onDestroy();
    }

    private void 断开() {
        // onUnbind and onDestroy both come here; the identity check keeps an older instance from
        // clearing a newer one.
        if (实例 != this) return;
        实例 = null;
        UI.runUi(Overlays::refreshAll);
    }
}
