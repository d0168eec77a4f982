/*
 * Starts a "touch-fix" thread that runs a single synthetic ACTION_DOWN at time 0 and the origin
 * through VelocityTracker, then recycles both objects.
 */
package yy.pak1314;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/** 后台预先触发触摸路径（ViewConfiguration、MotionEvent、VelocityTracker），避免首次触摸卡顿。 */
public final class TouchFix {
    private TouchFix() {}

    public static void applyAsync() {
        new Thread(UI.后台包装(() -> {
            ViewConfiguration.get(App.get());
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            VelocityTracker vt = VelocityTracker.obtain();
            vt.addMovement(e);
            // Units of 1000 mean pixels per second.
            vt.computeCurrentVelocity(1000);
            vt.recycle();
            e.recycle();
        }), "touch-fix").start();
    }
}
