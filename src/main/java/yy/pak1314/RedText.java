/*
 * Shows one touch-through text window at the top left through Overlays and keeps it in 视图, so a
 * repeated show does nothing. hide removes and forgets it. Streamer mode only blocks later show
 * calls; it does not remove a label already shown.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** The red text at the top left while the ball is shown; streamer mode keeps it hidden. */
public final class RedText {
    private RedText() {}

    private static TextView 视图;
    private static boolean 主播模式 = false;

    public static void show() {
        if (主播模式 || (视图 != null && 视图.getParent() != null)) return;
        TextView tv = new TextView(UI.ctx());
        tv.setText("pak1314 悬浮窗运行中");
        tv.setTextColor(0xFFFF3B30);
        tv.setTextSize(12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Overlays.type(), Overlays.touchThrough(), PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = UI.dp(12);
        lp.y = UI.dp(8);
        lp.alpha = Overlays.alpha(1f);
        // 视图 is set only when the window was added, so a failed add lets the next show try again.
        if (Overlays.add(tv, lp)) 视图 = tv;
    }

    public static void hide() {
        if (视图 != null) {
            // Removal errors are ignored, and 视图 is cleared whether or not removal worked.
            try { ((WindowManager) UI.ctx().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(视图); } catch (Throwable ignored) {}
        }
        视图 = null;
    }

    public static void setStreamerMode(boolean on) { 主播模式 = on; }
}
