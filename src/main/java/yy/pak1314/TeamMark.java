/*
 * Shows a floating image whose width is 35% of the screen's short side, centred and draggable,
 * with four horizontal strips on it; tapping a strip opens a separate dim window where the user
 * types a name, and confirming paints every stored name onto a fresh copy of the source bitmap.
 * All state is static and shared: show builds the window, registers a configuration broadcast and
 * a display listener, and starts a self-rearming poll, and these, together with the view's own
 * configuration callback, all call 检查方向, which resizes and recentres through 重排. hide and a failed
 * show both go through 释放资源, which tears everything down except the stored names. Touches are
 * split into drags and taps by a 10-pixel threshold, and a tap maps view coordinates back to
 * source-image pixels to pick a strip.
 */
package yy.pak1314;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 队友图标：
 * 悬浮显示 {@link #图片路径} 的图片，宽度为屏幕短边的 35%，居中且可拖动；<br>
 * 点长条弹出设置窗输入名字，确定后从 {@link #原图} copy 并在位图上叠字。<br>
 * 文字白色 48px，左起加 20；基线加 15。
 */
public final class TeamMark {
    private TeamMark() {}

    /**
     * Passed through Assets.luaDir before decoding; the bitmap is decoded again on the next show
     * after a hide, because 释放资源 recycles it and drops the reference.
     */
    private static final String 图片路径 = "res/drawable/emotion_no_text.png";
    /**
     * Source-image size sets the displayed aspect ratio and the scale between displayed and source
     * pixels; the 长条 coordinates are in this same pixel space, so they must match the decoded
     * image.
     */
    private static final int 原图宽 = 755;
    private static final int 原图高 = 590;
    /**
     * Sizes 名字 and bounds every loop over 长条, so it has to equal the number of rows in 长条.
     */
    private static final int 条数 = 4;

    /** 长条坐标（原图像素：x 左起、y 上、y 下） */
    private static final int[][] 长条 = {
            {98, 2, 88},
            {98, 157, 242},
            {98, 309, 394},
            {98, 460, 543}
    };
    /** 文字字号 / 左起偏移 / 基线偏移（原图像素） */
    private static final float 字号 = 48f;
    /**
     * The offsets are applied in source-image pixels before the view scales the bitmap, so on
     * screen they shrink by 缩放 together with the image.
     */
    private static final int 文字左距 = 20;
    private static final int 文字基线 = 15;

    /** 默认显示宽度 = 屏幕短边 × 0.35 */
    private static final float 短边占比 = 0.35f;

    /**
     * Set by show and nulled by 释放资源; 重排 and the touch listener rely on 窗口, 参数 and 视图 all being
     * non-null while 已显示 is true.
     */
    private static WindowManager 窗口;
    private static WindowManager.LayoutParams 参数;
    private static ImageView 视图;
    /**
     * Unmodified source bitmap. The view gets copies of it, or the bitmap itself when copying
     * fails, and 刷新图片 draws names on a new copy each time, so old text never builds up.
     */
    private static Bitmap 原图;
    /**
     * Guards against a double show or hide, and is checked by every delayed orientation callback,
     * which may run after the overlay is gone.
     */
    private static boolean 已显示;

    /** 当前的编辑框遮罩窗口 */
    private static View 当前遮罩;

    /** 4 个长条的名字（空字符串 = 未命名） */
    private static final String[] 名字 = new String[条数];
    static {
        // Filled with empty strings, so the null checks elsewhere are only a fallback; names
        // survive a hide and a show because 释放资源 never clears this array.
        for (int i = 0; i < 条数; i++) 名字[i] = "";
    }

    /** 显示宽度 / 高度（用于计算坐标缩放比） */
    private static int 显示宽, 显示高;
    /** 缩放比（显示宽 / 原图宽），= (0.35·短边) / 755 */
    private static float 缩放 = 1f;

    /** 横竖屏定时轮询 */
    private static volatile boolean 方向轮询中;
    /** 上次检测到的方向签名（0=竖 1=横） */
    private static int 上次方向签名 = Integer.MIN_VALUE;

    /** 配置变化广播接收器（注销用） */
    private static BroadcastReceiver 旋转接收器;

    /** DisplayManager.DisplayListener（屏幕尺寸变化，注销用） */
    private static DisplayManager.DisplayListener 屏幕监听器;

    // ─── 点击判定 ─── //
    private static final int 拖动阈值 = 10;
    /**
     * Snapshot taken on ACTION_DOWN: the finger position in raw screen pixels and the window
     * offset. Each move sets the window to the start offset plus the total finger travel, rather
     * than adding up deltas from one event to the next.
     */
    private static float 按下rawX, 按下rawY;
    private static int 按下窗X, 按下窗Y;
    /**
     * Latched true once travel passes the threshold; ACTION_UP treats the gesture as a tap only
     * while this is still false.
     */
    private static boolean 拖动中;

    // ─── 公共 API ─── //

    public static void toggle(boolean open) {
        if (open) show(); else hide();
    }

    public static boolean 已显示() { return 已显示; }

    /**
     * The steps run in a fixed order: permission, bitmap, listeners and orientation baseline,
     * size, view and window, then a correction after layout. A throw at any point falls through to
     * the catch.
     */
    public static void show() {
        if (已显示) return;
        try {
            Context c = UI.ctx();
            // Only checked from API 23 (M), the level where Settings.canDrawOverlays exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(c)) {
                UI.hint("请先开启悬浮窗权限");
                return;
            }
            // Reuses a bitmap still held from an earlier call; after a hide it has been recycled
            // and nulled, so this decodes it again.
            if (原图 == null || 原图.isRecycled()) {
                原图 = Images.decodeFile(Assets.luaDir(图片路径));
            }
            if (原图 == null) {
                UI.hint("队友图标资源缺失");
                return;
            }

            注册旋转广播();
            注册屏幕监听();
            // 刚显示尚未布局，先用显示器真实尺寸判定方向作为基准
            上次方向签名 = 方向签名();
            启动方向轮询();

            // Runs before the view exists, so 屏幕尺寸 falls back to display metrics here; the posted
            // block below recomputes once the view has a position.
            计算尺寸();

            // 继承类拦截 onConfigurationChanged
            视图 = new ImageView(c) {
                @Override protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    // The same rotation can also reach 检查方向 through the broadcast, the display
                    // listener and the poll; repeats are harmless because 检查方向 ignores an
                    // unchanged signature.
                    if (已显示) UI.task(150, TeamMark::检查方向);
                }
            };
            视图.setScaleType(ImageView.ScaleType.FIT_XY);
            try {
                // The view shows a mutable ARGB_8888 copy, so 原图 itself stays unmodified; if
                // copying throws, the view shows the source bitmap directly.
                视图.setImageBitmap(原图.copy(Bitmap.Config.ARGB_8888, true));
            } catch (Throwable e2) {
                视图.setImageBitmap(原图);
            }

            窗口 = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            参数 = new WindowManager.LayoutParams();
            参数.type = Overlays.type();
            参数.format = PixelFormat.RGBA_8888;
            参数.width = 显示宽;
            参数.height = 显示高;
            // With CENTER gravity, 参数.x and 参数.y are offsets from the screen centre. That is why
            // 居中 only has to zero them, and it is the relation 屏幕尺寸 inverts.
            参数.gravity = Gravity.CENTER;
            居中(); // 正中
            // Not focusable, so key events and the soft keyboard go to other windows while the
            // image still receives touches; the edit dialog therefore uses its own focusable
            // window.
            参数.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            视图.setOnTouchListener(建触摸监听());
            Overlays.add(视图, 参数);
            已显示 = true;

            // 布局完成后二次校正尺寸
            视图.post(() -> {
                try {
                    计算尺寸();
                    参数.width = 显示宽;
                    参数.height = 显示高;
                    居中();
                    窗口.updateViewLayout(视图, 参数);
                    上次方向签名 = 方向签名();
                } catch (Throwable ignored) {}
            });
            HomeActivity.addLog("队友图标已开启");
        } catch (Throwable e) {
            释放资源();
            HomeActivity.addLog("队友图标开启失败，请检查悬浮窗权限");
            UI.hint("队友图标开启失败，请检查悬浮窗权限");
        }
    }

    /**
     * Does nothing unless the image is shown; the stored names are kept for the next show.
     */
    public static void hide() {
        if (!已显示) return;
        释放资源();
        HomeActivity.addLog("队友图标已关闭");
    }

    /**
     * Shared by hide and a failed show, so every step checks for null or swallows its own error.
     * The window is removed before 原图 is recycled, because the view may be displaying 原图 itself.
     */
    private static void 释放资源() {
        try {
            if (视图 != null && 窗口 != null) 窗口.removeView(视图);
        } catch (Throwable ignored) {}
        视图 = null;
        窗口 = null;
        参数 = null;
        已显示 = false;
        // 方向复位：下次打开重新校准基准
        方向轮询中 = false;
        上次方向签名 = Integer.MIN_VALUE;

        // 名字缓存不清（连续开关保持名字），只关遮罩
        if (当前遮罩 != null) {
            移除遮罩窗口(当前遮罩);
            当前遮罩 = null;
        }

        // 注销旋转广播
        if (旋转接收器 != null) {
            // Unregistered on App.get(), the same context used in 注册旋转广播; unregistering from a
            // different context would throw.
            try { App.get().unregisterReceiver(旋转接收器); } catch (Throwable ignored) {}
            旋转接收器 = null;
        }
        // 注销屏幕尺寸监听
        if (屏幕监听器 != null) {
            try {
                DisplayManager dm = (DisplayManager) UI.ctx()
                        .getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) dm.unregisterDisplayListener(屏幕监听器);
            } catch (Throwable ignored) {}
            屏幕监听器 = null;
        }

        // 释放原图（下次打开重新加载）
        try {
            if (原图 != null && !原图.isRecycled()) 原图.recycle();
        } catch (Throwable ignored) {}
        原图 = null;
        // Reset together with the bitmap; 计算尺寸 sets it again on the next show.
        缩放 = 1f;
        拖动中 = false;
    }

    // ─── 布局计算 ─── //

    /** 显示宽 = 0.35 × 屏幕短边，高按原图比例 */
    private static void 计算尺寸() {
        int[] sz = 屏幕尺寸();
        // Basing the size on the short side keeps the image the same size in portrait and
        // landscape, so a rotation only moves its centre.
        int 短边 = Math.min(sz[0], sz[1]);
        // Example for a 1080×2400 screen: the short side is 1080. 0.35f widened to double is
        // slightly below 0.35 (about 0.34999999404), so the product is 377.99999… and floor gives
        // 377, not 378. The height is then floor(377 × 590 / 755) = 294, and 缩放 = 377 / 755 ≈
        // 0.4993.
        显示宽 = (int) Math.floor(短边 * (double) 短边占比);
        显示高 = (int) Math.floor(显示宽 * (double) 原图高 / 原图宽);
        缩放 = 显示宽 / (float) 原图宽;
    }

    /** 正中居中 */
    private static void 居中() {
        // Zeroing the offsets throws away any drag position. 参数 is null before show builds it and
        // after 释放资源.
        if (参数 == null) return;
        参数.x = 0;
        参数.y = 0;
    }

    /**
     * 屏幕尺寸变化（横竖屏旋转）时重排条框 → 正中。
     */
    public static void 重排() {
        // Every rotation path ends here. It recomputes the size from the current screen and
        // recentres, so an image that was dragged snaps back to the centre after a rotation.
        if (!已显示 || 视图 == null || 参数 == null || 窗口 == null) return;
        try {
            计算尺寸();
            参数.width = 显示宽;
            参数.height = 显示高;
            居中();
            窗口.updateViewLayout(视图, 参数);
        } catch (Throwable ignored) {}
    }

    // ─── 绘制 ─── //

    private static void 刷新图片() {
        // Called only after a name is confirmed. It redraws all four strips from scratch on a
        // fresh copy, so a name cleared to empty disappears on that redraw.
        if (原图 == null || 原图.isRecycled() || 视图 == null) return;
        try {
            Bitmap bm = 原图.copy(Bitmap.Config.ARGB_8888, true);
            if (bm == null || bm.isRecycled()) return;
            Canvas canvas = new Canvas(bm);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setTextSize(字号);
            p.setAntiAlias(true);
            for (int i = 0; i < 条数; i++) {
                String n = 名字[i];
                // Unnamed strips are skipped, so confirming an empty name leaves that strip blank.
                if (n == null || n.length() == 0) continue;
                int[] b = 长条[i];
                // Example: strip 1 spans y 157–242, so midY is 199.5, the baseline is drawn at
                // 214.5 and x is 98 + 20 = 118, all in source pixels; FIT_XY then scales the text
                // down with the image.
                float midY = (b[1] + b[2]) / 2f;
                float drawY = midY + 文字基线;
                float drawX = b[0] + 文字左距;
                canvas.drawText(n, drawX, drawY, p);
            }
            视图.setImageBitmap(bm);
        } catch (Throwable ignored) {}
    }

    /** 判定点 (sx,sy) 是否落在某个（缩放后）长条上，返回索引或 -1 */
    private static int 命中的长条(float sx, float sy) {
        // Guards the division below; 计算尺寸 yields 0 when the short side is under 3 pixels, for
        // example 2 × 0.35 = 0.7, which floors to 0.
        if (缩放 <= 0) return -1;
        // Touch coordinates are local to the view, and the view is the bitmap scaled by about 缩放
        // on both axes, so dividing maps them back to source pixels. At 缩放 0.5, a tap at (100,
        // 100) becomes (200, 200); that is right of x 98 and inside strip 1's 157–242, so 1 is
        // returned. A tap at y 50 maps to 100, between strips 0 and 1, and gives -1.
        float rx = sx / 缩放;
        float ry = sy / 缩放;
        // Only a left edge is checked, using strip 0's x because all strips share 98; there is no
        // right bound, so any point to the right counts.
        if (rx < 长条[0][0]) return -1;
        for (int i = 0; i < 条数; i++) {
            int[] b = 长条[i];
            if (ry >= b[1] && ry <= b[2]) return i;
        }
        return -1;
    }

    // ─── 触摸 ─── //

    private static View.OnTouchListener 建触摸监听() {
        // Returns true for down, move and up so the whole gesture stays with this view; any other
        // action returns false.
        return (v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    按下rawX = e.getRawX();
                    按下rawY = e.getRawY();
                    按下窗X = 参数.x;
                    按下窗Y = 参数.y;
                    拖动中 = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - 按下rawX;
                    float dy = e.getRawY() - 按下rawY;
                    // Either axis beyond 10 raw pixels starts a drag, for example dx 8 with dy 12.
                    // The flag then stays set until the next ACTION_DOWN, so moving back near the
                    // start still counts as a drag.
                    if (Math.abs(dx) > 拖动阈值 || Math.abs(dy) > 拖动阈值) 拖动中 = true;
                    if (拖动中) {
                        // Because the offsets are measured from the centre under CENTER gravity,
                        // adding raw finger travel to the start offset moves the window one-to-one
                        // with the finger.
                        参数.x = 按下窗X + (int) dx;
                        参数.y = 按下窗Y + (int) dy;
                        try { 窗口.updateViewLayout(v, 参数); } catch (Throwable ignored) {}
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (!拖动中) {
                        // Uses getX/getY, which are local to the view, unlike the raw coordinates
                        // used for dragging, because 命中的长条 works in the view's own scaled space.
                        int hit = 命中的长条(e.getX(), e.getY());
                        if (hit >= 0) 显示编辑框(hit);
                    }
                    return true;
            }
            return false;
        };
    }

    // ─── 编辑框（独立遮罩窗口 + 渐变 + 触摸回弹） ─── //

    private static void 显示编辑框(int 索引) {
        // Paired with UI.清对话框密度 in the finally block, so it is undone on every return path below,
        // including the early ones.
        UI.设对话框密度系统();
        try {
            Context c = UI.ctx();
            if (c == null) return;
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(c)) {
                UI.hint("请先开启悬浮窗权限");
                return;
            }

            // Only one dialog window is kept at a time: opening another strip's dialog removes the
            // previous one at once, without its fade.
            if (当前遮罩 != null) {
                移除遮罩窗口(当前遮罩);
                当前遮罩 = null;
            }

            // —— 遮罩窗口 —— //
            // 返回键松开时关闭弹窗。
            final Runnable[] 关闭引用 = new Runnable[1];
            FrameLayout overlay = new FrameLayout(c) {
                @Override public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        // 关闭引用 is a one-element array because this subclass is created before
                        // dismiss exists; dismiss is stored into it below. A Back release that
                        // comes before that assignment is consumed and does nothing.
                        if (关闭引用[0] != null) 关闭引用[0].run();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            overlay.setBackgroundColor(0x66000000);
            // Clickable so that taps on the dim area outside the card are consumed here and reach
            // the dismiss listener set below.
            overlay.setClickable(true);
            overlay.setAlpha(0f);

            WindowManager.LayoutParams ovP = new WindowManager.LayoutParams();
            ovP.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            ovP.format = PixelFormat.RGBA_8888;
            ovP.width = WindowManager.LayoutParams.MATCH_PARENT;
            ovP.height = WindowManager.LayoutParams.MATCH_PARENT;
            ovP.gravity = Gravity.LEFT | Gravity.TOP;
            // FLAG_NOT_FOCUSABLE is absent here, unlike on the image window, so this window can
            // take focus, which the EditText needs for keyboard input and which Back key delivery
            // needs.
            ovP.flags =
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            try {
                // Short-edge cutout mode and setFitInsetsTypes(0) let the dim layer extend under
                // the cutout and the system bars instead of being inset; each is set only on the
                // API level that has it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ovP.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ovP.setFitInsetsTypes(0);
                }
            } catch (Throwable ignored) {}
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the centred card moves
            // up and stays visible.
            ovP.softInputMode =
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            try {
                wm.addView(overlay, ovP);
            } catch (Throwable addEx) {
                // Nothing was attached, so there is nothing to remove; the finally block still
                // runs.
                当前遮罩 = null;
                UI.hint("输入框打开失败");
                return;
            }
            // Recorded only after a successful add, so 释放资源 and the next dialog remove only a
            // window that is really attached.
            当前遮罩 = overlay;

            // —— 白色卡片 —— //
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(UI.dp(22), UI.dp(26), UI.dp(22), UI.dp(22));
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setShape(GradientDrawable.RECTANGLE);
            cardBg.setColor(Color.WHITE);
            cardBg.setCornerRadius(UI.dp(24));
            card.setBackground(cardBg);
            // Clickable so that taps on the card are consumed by it and do not fall through to the
            // overlay's dismiss listener.
            card.setClickable(true);
            try { card.setElevation(UI.dp(30)); } catch (Throwable ignored) {}

            // 300 density-independent units rounded to the nearest pixel; for example, density
            // 2.625 gives 787.5, which rounds to 788.
            int cardW = (int) Math.floor(UI.density() * 300 + 0.5);
            FrameLayout.LayoutParams cardP =
                    new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardP.gravity = Gravity.CENTER;
            overlay.addView(card, cardP);

            TextView title = new TextView(c);
            // Strips are indexed from 0 but shown to the user numbered from 1.
            int 号数 = 索引 + 1;
            title.setText("设置第" + 号数 + "号队友");
            title.setTextSize(20);
            title.setTextColor(Color.BLACK);
            title.getPaint().setFakeBoldText(true);
            title.setGravity(Gravity.CENTER);
            card.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView sub = new TextView(c);
            sub.setText("输入该号队友的名字标识");
            sub.setTextSize(12);
            sub.setTextColor(0xFF8E8E93);
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subP.topMargin = UI.dp(6);
            card.addView(sub, subP);

            // —— 输入框（带粘贴按钮） —— //
            FrameLayout inputWrap = new FrameLayout(c);
            GradientDrawable inputBg = new GradientDrawable();
            inputBg.setShape(GradientDrawable.RECTANGLE);
            inputBg.setColor(0xFFF2F2F7);
            inputBg.setCornerRadius(UI.dp(12));
            inputWrap.setBackground(inputBg);
            LinearLayout.LayoutParams inputP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(48));
            inputP.topMargin = UI.dp(22);
            card.addView(inputWrap, inputP);

            EditText input = new EditText(c);
            input.setHint("请输入" + 号数 + "号队友的名字");
            input.setHintTextColor(0xFFAEAEB2);
            input.setTextSize(14);
            input.setTextColor(Color.BLACK);
            input.setSingleLine(true);
            input.setBackgroundColor(Color.TRANSPARENT);
            // The 60dp right padding keeps typed text clear of the paste label, which sits over
            // the right end of the same frame.
            input.setPadding(UI.dp(16), 0, UI.dp(60), 0);
            input.setGravity(Gravity.CENTER_VERTICAL);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefills the stored name with the cursor at its end, so editing appends to it rather
            // than replacing it.
            if (名字[索引] != null && 名字[索引].length() > 0) {
                input.setText(名字[索引]);
                input.setSelection(名字[索引].length());
            }
            inputWrap.addView(input, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final TextView paste = new TextView(c);
            paste.setText("粘贴");
            paste.setTextSize(14);
            paste.setTextColor(0xFF0A84FF);
            paste.setTypeface(Typeface.DEFAULT_BOLD);
            paste.setGravity(Gravity.CENTER);
            paste.setPadding(UI.dp(10), 0, UI.dp(14), 0);
            FrameLayout.LayoutParams pasteP = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pasteP.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            inputWrap.addView(paste, pasteP);
            paste.setOnClickListener(v -> {
                try {
                    ClipboardManager cm = (ClipboardManager)
                            UI.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only the first clip item's text is used; an empty clip, or an item with no
                    // text, leaves the field unchanged.
                    if (cm != null && cm.getPrimaryClip() != null
                            && cm.getPrimaryClip().getItemCount() > 0) {
                        CharSequence cs = cm.getPrimaryClip().getItemAt(0).getText();
                        if (cs != null && cs.length() > 0) {
                            input.setText(cs);
                            input.setSelection(cs.length());
                        }
                    }
                } catch (Throwable ignored) {}
            });

            // —— 取消 / 确定（等宽，间隙 12dp） —— //
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(44));
            rowP.topMargin = UI.dp(22);
            card.addView(row, rowP);

            TextView cancel = 胶囊按钮(c, "取消", 0xFFF2F2F7, 0xFF0A84FF);
            // Width 0 with weight 1 on both buttons splits the row evenly around the fixed 12dp
            // gap view.
            row.addView(cancel, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            View gap = new View(c);
            row.addView(gap, new LinearLayout.LayoutParams(UI.dp(12), 1));

            TextView yes = 胶囊按钮(c, "确定", 0xFF007AFF, Color.WHITE);
            row.addView(yes, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));

            // —— 入场淡入 0.32s —— //
            淡变(new View[]{overlay, card}, 0f, 1f, 320, null);

            // Taking focus in touch mode lets dispatchKeyEvent above see the Back key without the
            // user first touching the input.
            overlay.setFocusableInTouchMode(true);
            overlay.requestFocus();

            // Back, a tap on the dim area and both buttons can all call dismiss. The flag makes
            // only the first call hide the keyboard and start the fade-out, so the window is
            // removed just once.
            final boolean[] dismissed = {false};
            final Runnable dismiss = () -> {
                if (dismissed[0]) return;
                dismissed[0] = true;
                try {
                    InputMethodManager im = (InputMethodManager)
                            UI.ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) im.hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Throwable ignored) {}
                // Fades the card and the overlay together over 260 and removes the window only
                // when the fade ends. 当前遮罩 is cleared only if no newer dialog has replaced it in
                // the meantime.
                淡变(new View[]{card, overlay}, 1f, 0f, 260, () -> {
                    移除遮罩窗口(overlay);
                    if (当前遮罩 == overlay) 当前遮罩 = null;
                });
            };
            关闭引用[0] = dismiss;
            overlay.setOnClickListener(v -> dismiss.run());

            // 取消 / 确定回弹
            加回弹(cancel, dismiss);
            // The text is stored even when empty, which clears that strip's name. The image is
            // redrawn before the fade-out starts, so it updates while the dialog closes.
            加回弹(yes, () -> {
                String v = String.valueOf(input.getText());
                名字[索引] = v;
                刷新图片();
                dismiss.run();
            });
        } finally {
            UI.清对话框密度();
        }
    }

    // ─── 动画工具 ─── //

    /** Choreographer 驱动的 smoothstep 透明度渐变，完成后 callback。 */
    private static void 淡变(final View[] views, final float from, final float to,
                             final long durationMs, final Runnable done) {
        // Progress is measured from uptime at the moment of the call, not from the timestamps
        // Choreographer passes in, so the first frame may already show some progress.
        final long 開始 = SystemClock.uptimeMillis();
        for (View v : views) if (v != null) v.setAlpha(from);
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override public void doFrame(long frameTimeNanos) {
                long elapsed = SystemClock.uptimeMillis() - 開始;
                // A non-positive duration jumps straight to the end value on the first frame.
                float p = durationMs <= 0
                        ? 1f : Math.min(1f, elapsed / (float) durationMs);
                // Smoothstep 3p² − 2p³: p 0.25 gives 0.15625, p 0.5 gives 0.5 and p 1 gives 1, so
                // the fade starts and ends slowly.
                float eased = p * p * (3f - 2f * p);
                float alpha = from + (to - from) * eased;
                for (View v : views) if (v != null) v.setAlpha(alpha);
                // Re-posts itself each frame until p reaches 1; done runs once, on that last
                // frame.
                if (p < 1f) {
                    Choreographer.getInstance().postFrameCallback(this);
                } else if (done != null) {
                    done.run();
                }
            }
        });
    }

    /** 移除挂在 WindowManager 上的遮罩窗口。 */
    private static void 移除遮罩窗口(View v) {
        // Uses a WindowManager fetched from UI.ctx() at call time. Removing a view that is already
        // detached throws, and the error is swallowed, so repeated calls have no further effect.
        if (v == null) return;
        try {
            Context c = UI.ctx();
            if (c == null) return;
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            wm.removeView(v);
        } catch (Throwable ignored) {}
    }

    /** 方向签名：1=横屏，0=竖屏，-1=无法判定。 */
    private static int 方向签名() {
        int[] sz = 屏幕尺寸();
        // The computed screen size takes priority, and a square screen counts as portrait (0);
        // rotation is consulted only when a side is zero or negative.
        if (sz[0] > 0 && sz[1] > 0) return sz[0] > sz[1] ? 1 : 0;
        try {
            Display d = UI.display();
            if (d != null) {
                int rot = d.getRotation();
                if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) return 1;
                if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) return 0;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 单次检查方向变化 → 触发重排。 */
    public static void 检查方向() {
        // Reached from the poll, the view's configuration callback, the broadcast and the display
        // listener, often several times for one rotation. Only a real change of signature logs,
        // while -1 and the first reading after a reset still trigger a relayout.
        if (!已显示) return;
        int sig = 方向签名();
        if (sig < 0) { 重排(); return; }
        if (上次方向签名 == Integer.MIN_VALUE) { 上次方向签名 = sig; 重排(); return; }
        if (sig == 上次方向签名) return;
        上次方向签名 = sig;
        重排();
        try {
            int[] sz = 屏幕尺寸();
            HomeActivity.addLog("检测到转屏 → 已回到正中（" + sz[0] + "×" + sz[1] + "）");
        } catch (Throwable ignored) {}
    }

    private static void 启动方向轮询() {
        // A second call does nothing while the chain is running; 释放资源 clears the flag so that a
        // later show can start a new chain.
        if (方向轮询中) return;
        方向轮询中 = true;
        方向轮询();
    }

    private static void 方向轮询() {
        if (!方向轮询中) return;
        // Each callback checks the flag again, does the check, then calls 方向轮询 to schedule the
        // next one, forming a chain that lasts until the flag is cleared.
        UI.task(1000, () -> {
            if (!方向轮询中) return;
            if (已显示) 检查方向();
            方向轮询();
        });
    }

    /** 圆角胶囊按钮（宽度由传入的 LayoutParams 决定）。 */
    private static TextView 胶囊按钮(Context c, String 文字, int 底色, int 字色) {
        TextView b = new TextView(c);
        b.setText(文字);
        b.setTextSize(16);
        b.setTextColor(字色);
        b.getPaint().setFakeBoldText(true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(底色);
        // A radius of 999dp, far beyond half the 44dp row height, gives the buttons fully rounded
        // ends.
        bg.setCornerRadius(UI.dp(999));
        b.setBackground(bg);
        return b;
    }

    /** 按钮触摸：按下缩放 0.94，松手回弹到 1.0 后触发 runner（只触发一次）。 */
    private static void 加回弹(View v, Runnable 触发) {
        // One flag per button: after the first completed press, later presses neither animate nor
        // fire, so confirm cannot run twice for one dialog.
        final boolean[] fired = {false};
        v.setOnTouchListener((view, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (fired[0]) return true;
                    view.animate().cancel();
                    view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80)
                            .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (fired[0]) return true;
                    // Set before the animation starts, so a second ACTION_UP during the 220 bounce
                    // cannot queue another run.
                    fired[0] = true;
                    view.animate().cancel();
                    // Forcing 0.94 before the bounce makes even a very short tap, whose press
                    // animation had barely started, spring back from the same depth.
                    view.setScaleX(0.94f); view.setScaleY(0.94f);
                    view.animate().scaleX(1f).scaleY(1f).setDuration(220)
                            .setInterpolator(new OvershootInterpolator(1.8f))
                            .withEndAction(() -> {
                                if (触发 != null) 触发.run();
                            })
                            .start();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture springs back without firing and leaves the flag
                    // unchanged, so the button can still be pressed afterwards.
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).setDuration(200)
                            .setInterpolator(new OvershootInterpolator(1.8f)).start();
                    return true;
            }
            return true;
        });
    }

    /** 当前屏幕尺寸。
     *  优先由居中悬浮窗在屏幕上的位置反推，否则取显示器尺寸。 */
    private static int[] 屏幕尺寸() {
        try {
            // Usable only after layout, when the view has a size; before that, or when the result
            // looks implausible, display metrics are used.
            if (视图 != null && 参数 != null && 视图.getWidth() > 0 && 视图.getHeight() > 0) {
                int[] loc = new int[2];
                视图.getLocationOnScreen(loc);
                // With CENTER gravity the view's left edge is (W − viewW)/2 + 参数.x, so W = 2 ×
                // (left − 参数.x) + viewW; for example, left 350, 参数.x 0 and width 380 give 1080.
                // The height is derived the same way, and the 20000 bound rejects nonsense values.
                int w = (loc[0] - 参数.x) * 2;
                w += 视图.getWidth();
                int h = (loc[1] - 参数.y) * 2;
                h += 视图.getHeight();
                if (w > 0 && h > 0 && w < 20000 && h < 20000) {
                    return new int[]{w, h};
                }
            }
        } catch (Throwable ignored) {}

        int rw = 0, rh = 0, dw = 0, dh = 0;
        try {
            Display d = UI.display();
            if (d != null) {
                Point p = new Point();
                d.getSize(p);
                dw = p.x;
                dh = p.y;
            }
        } catch (Throwable ignored) {}
        try {
            Display d = UI.display();
            if (d != null) {
                Point p = new Point();
                d.getRealSize(p);
                rw = p.x;
                rh = p.y;
            }
        } catch (Throwable ignored) {}

        if (rw > 0 && rh > 0) {
            // When the real size and the getSize size disagree on orientation, the real size is
            // swapped to match getSize; for example, real 1080×2400 with getSize 2340×1080 returns
            // 2400×1080.
            if (dw > 0 && dh > 0 && (rw > rh) != (dw > dh)) {
                return new int[]{rh, rw};
            }
            return new int[]{rw, rh};
        }
        if (dw > 0 && dh > 0) return new int[]{dw, dh};
        // Last resort when no display is available or both queries failed.
        return new int[]{UI.screenW(), UI.screenH()};
    }

    /** 注册配置变化广播（旋转时检查方向）。 */
    private static void 注册旋转广播() {
        // Registers only once; if registration fails the field is left null, so 释放资源 skips
        // unregistering.
        if (旋转接收器 != null) return;
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            旋转接收器 = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (!已显示) return;
                    UI.task(200, TeamMark::检查方向);
                }
            };
            App.get().registerReceiver(旋转接收器, f);
        } catch (Throwable ignored) {
            旋转接收器 = null;
        }
    }

    private static void 注册屏幕监听() {
        if (屏幕监听器 != null) return;
        try {
            DisplayManager dm = (DisplayManager) UI.ctx()
                    .getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return;
            屏幕监听器 = new DisplayManager.DisplayListener() {
                @Override public void onDisplayChanged(int displayId) {
                    // Only the default display is watched. Callbacks arrive on a main-looper
                    // handler, the thread on which the view and window parameters are changed.
                    if (displayId != Display.DEFAULT_DISPLAY) return;
                    if (!已显示) return;
                    UI.task(150, TeamMark::检查方向);
                }
                @Override public void onDisplayAdded(int displayId) {}
                @Override public void onDisplayRemoved(int displayId) {}
            };
            dm.registerDisplayListener(屏幕监听器, new Handler(Looper.getMainLooper()));
        } catch (Throwable ignored) {
            屏幕监听器 = null;
        }
    }
}
