/*
 * Checks and requests three permissions (storage, drawing over other apps, and this app's own
 * accessibility service) and asks for them through its own cards drawn inside the activity. ensure
 * checks storage, then overlay, showing each card at most once per process, and then hands off to
 * 无障碍闸门. Callers can also use 无障碍闸门 by itself as a gate that returns true when they may go on. All
 * cards share the static 遮罩/卡片 pair, so only one is built at a time. A prompt asked for while one
 * is up waits in 排队, and 弹下一个 starts it after 关闭 takes the current card away. System calls and
 * view work sit inside catch-all blocks that fall back to a fixed answer, a second settings page,
 * or a Toast.
 */
package yy.pak1314;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;

/**
 * 统一的权限申请：存储 + 悬浮窗（覆盖层）+ 无障碍。
 *
 *   - 缺存储/悬浮窗 → 弹卡片一次（每会话去重）
 *   - 无障碍单独走 [无障碍闸门]
 *
 * 闪退防护：
 *   - 弹窗如果在加 View 时抛异常 → 吞掉并降级为 Toast，绝不让调用方崩
 */
public final class Perms {

    /** 旧版存储权限请求码（requestLegacyStorage 里用）。 */
    public static final int REQ_LEGACY_STORAGE = 0x9101;

    /**
     * Preferences file that holds only the accessibility no-remind flag, read through 读不再提醒 and
     * written through 写不再提醒.
     */
    private static final String SP_NAME = "yy_prefs";

    /** 无障碍"此后不再提醒"勾选的持久化键：勾选后闸门直接放行，不再弹对话。 */
    private static final String KEY_无障碍不再提醒 = "acc_no_remind";

    /**
     * Per-process flag, reset only by a new process: once ensure has shown the overlay card, it
     * does not show it again.
     */
    private static boolean 已提示悬浮窗 = false;
    /**
     * Same per-process rule as the overlay flag, for the storage card.
     */
    private static boolean 已提示存储 = false;
    private static boolean 已提示无障碍 = false;

    /**
     * Static helpers only; no instances.
     */
    private Perms() {}

    public static boolean overlayOk() {
        // Below Android 6 the overlay permission comes with install, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // A failed check counts as granted, so ensure shows no overlay card and 无障碍闸门 is not held
        // back by the overlay step.
        try { return Settings.canDrawOverlays(App.get()); } catch (Throwable t) { return true; }
    }

    /** 触摸无障碍服务是否已开启。 */
    public static boolean accessibilityOk() {
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of package/class names; a null
        // or empty value means no service is on.
        try {
            String list = Settings.Secure.getString(
                    App.get().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (list == null || list.isEmpty()) return false;
            // Builds this app's entry as package name, a slash, and the full class name
            // yy.pak1314.YyAccessibilityService.
            String mine = App.get().getPackageName() + "/"
                    + YyAccessibilityService.class.getName();
            return list.contains(mine);
        } catch (Throwable t) {
            // Any failure counts as not enabled, so the gate keeps blocking instead of letting the
            // caller through.
            return false;
        }
    }

    /** 跳转系统「无障碍」设置页。 */
    public static void openAccessibilitySettings() {
        try {
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK lets the launch work from whatever context App.get() returns, including one
            // that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.get().startActivity(i);
        } catch (Throwable t) {
            // If the accessibility page cannot be opened, the general Settings page is tried; a
            // second failure is dropped.
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.get().startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /** 跳转系统「显示在其他应用上层」设置页。 */
    public static void openOverlaySettings() {
        try {
            // The package: URI opens the page for this app directly; if that launch throws, the
            // fallback opens the same action without a URI and drops any second failure.
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + App.get().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.get().startActivity(i);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.get().startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 存储权限是否已授予（检测/注入/选择背景图等功能依赖）。
     * Android 11+ 用 MANAGE_EXTERNAL_STORAGE（"所有文件访问"），Android 6-10 用运行时 READ_EXTERNAL_STORAGE。
     */
    public static boolean storageOk() {
        try {
            // On Android 11+ only all-files access counts; a granted READ_EXTERNAL_STORAGE alone
            // does not pass this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return App.get().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            // Below Android 6 storage access comes with install.
            return true;
        } catch (Throwable t) {
            // A failed check counts as granted, so ensure then shows no storage card.
            return true;
        }
    }

    /** Android 11+ 跳转系统「允许管理所有文件」设置页。 */
    public static void openAllFilesSettings() {
        try {
            // Tries this app's own all-files page first, then the general all-files list, and
            // drops a second failure.
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + App.get().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.get().startActivity(i);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.get().startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /** Android 6-10：弹系统运行时存储权限请求框。 */
    public static void requestLegacyStorage(Activity a) {
        try {
            // Asks for read and write together under REQ_LEGACY_STORAGE. From ensure this is
            // reached only on Android 6-10, because storageOk returns true below 6 and the Android
            // 11+ branch goes to settings instead.
            a.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_LEGACY_STORAGE);
        } catch (Throwable ignored) {}
    }

    /** 主动检查。缺存储/悬浮窗则弹卡片；最后交给 [无障碍闸门] 检查无障碍。 */
    public static void ensure(Activity a) {
        // 存储：Android 11+ 走"所有文件访问"，Android 6-10 走运行时权限框（每会话一次）
        if (!storageOk() && !已提示存储) {
            // The flag is set before the card is built, so even if building falls back to a Toast,
            // the storage card is not tried again in this process.
            已提示存储 = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                对话(a, "申请文件权限",
                        "文件检测 注入 选择背景图等功能需要访问手机存储\n\n点「确定」后在系统页面打开「允许管理所有文件」 返回后功能会自动生效",
                        Perms::openAllFilesSettings);
            } else {
                对话(a, "申请存储权限",
                        "文件检测 注入 选择背景图等功能需要存储权限\n\n点「确定」后在系统弹窗中允许存储权限",
                        () -> requestLegacyStorage(a));
            }
        }
        // When the storage card is already up, this card goes into 排队 and appears after the
        // storage card closes.
        if (!overlayOk() && !已提示悬浮窗) {
            已提示悬浮窗 = true;
            对话(a, "申请悬浮窗权限",
                    "悬浮球 灵动岛提示 人脸动画等功能需要「显示在其他应用上层」权限\n\n点「确定」后在系统页面打开「允许显示在其他应用上层」 返回后功能会自动生效",
                    Perms::openOverlaySettings);
        }
        // Always runs last. If a storage or overlay card is up, 遮罩 is non-null and the gate shows
        // no card of its own, yet it still marks its card as shown for the session.
        无障碍闸门(a);
    }

    /** 统一权限弹窗：标题 + 拒绝/允许。连弹排队，绝不丢。 */
    private static void 对话(Activity a, String title, String desc, Runnable onOk) {
        // Gives no subtitle and a non-empty cancel label, so the card always has both buttons.
        对话(a, title, null, desc, "拒绝", "允许", onOk);
    }

    /**
     * 统一弹窗入口。
     * 若弹窗已显示，新的弹窗会排队逐个弹出，不会被覆盖丢弃。
     * cancel 为空时只显示确认按钮。
     */
    private static void 对话(Activity a, String title, String sub, String desc,
                            String cancel, String ok, Runnable onOk) {
        // Building is wrapped in a Runnable so the same request can run now or wait in 排队
        // unchanged.
        Runnable show = () -> 弹出(a, title, sub, desc, cancel, ok, onOk);
        try {
            // A non-null 遮罩 means a card is on screen. New requests join the tail, so two calls
            // from one ensure show storage first and then overlay.
            if (遮罩 != null) { 排队.add(show); return; }
            show.run();
        } catch (Throwable t) {
            // Only reached if running the builder throws outside its own catch; the title is then
            // shown as a Toast.
            try { Toast.makeText(App.get(), title, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        }
    }

    // ─────────────── 无障碍强提醒闸门 ───────────────

    private static boolean 曾拦无障碍 = false;              // 本会话是否因无障碍被拦过（用于授权后刷新覆盖层）
    private static boolean 无障碍弹窗本会话已显示 = false;       // 无障碍弹窗本会话只弹一次，避免每次聚焦都弹

    /** 读取"此后不再提醒"：勾选后闸门直接放行，不再弹对话。 */
    private static boolean 读不再提醒() {
        // A failed read returns false, which keeps the prompt turned on.
        try {
            return App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_无障碍不再提醒, false);
        } catch (Throwable t) { return false; }
    }

    /** 写"此后不再提醒"开关。 */
    private static void 写不再提醒(boolean v) {
        // apply writes in the background, but a later 读不再提醒 in the same process sees the new value
        // from the in-memory preferences.
        try {
            App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_无障碍不再提醒, v).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * "申请无障碍"提示弹窗：
     *   - 勾选不再提醒并点取消 → 永久不再弹
     *   - 点「确定」跳系统无障碍设置页
     */
    private static void 对话无障碍(Activity a) {
        // Calls straight through, with no queueing; its only caller, 无障碍闸门, calls it only when 遮罩
        // is null.
        弹出无障碍(a);
    }

    /**
     * Builds the same dimmed-layer-and-card layout as 弹出, but with fixed text, a no-remind
     * checkbox and fixed actions. It sets 遮罩 and 卡片 directly, so it must only run while no other
     * card is up.
     */
    private static void 弹出无障碍(Activity a) {
        try {
            SCREEN_H = UI.screenH();
            // The height sets where the card starts and where it leaves. A non-positive value from
            // UI.screenH becomes 1920, so the card still starts above the top edge.
            if (SCREEN_H <= 0) SCREEN_H = 1920;

            遮罩 = new FrameLayout(App.get());
            // A second tap during the exit fade finds another card, or none, and does nothing.
            final FrameLayout 本 = 遮罩;
            // ARGB black with alpha 0xB3 dims the activity behind the card.
            遮罩.setBackgroundColor(0xB3000000);
            // Clickable, so taps on the dimmed area are taken here and do not reach the views
            // underneath.
            遮罩.setClickable(true);
            遮罩.setFocusable(false);
            遮罩.setAlpha(0f);
            try {
                遮罩.setElevation(UI.dp(8));
                遮罩.setTranslationZ(UI.dp(8));
            } catch (Throwable ignored) {}
            // Attached to the given activity's decor view, so it covers only that activity's
            // content and not other apps.
            ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            mp.gravity = Gravity.CENTER;
            decor.addView(遮罩, mp);

            // 300 times UI.density(), rounded to the nearest pixel: 2.625 gives floor(787.5 + 0.5)
            // = 788.
            int cardW = (int) Math.floor(300 * UI.density() + 0.5);
            卡片 = new LinearLayout(App.get());
            卡片.setOrientation(LinearLayout.VERTICAL);
            卡片.setPadding(UI.dp(22), UI.dp(26), UI.dp(22), UI.dp(22));
            卡片.setBackground(圆角背景(0xFFFFFFFF, 24));
            try { 卡片.setElevation(UI.dp(30)); } catch (Throwable ignored) {}
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardW,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            cp.gravity = Gravity.CENTER;
            遮罩.addView(卡片, cp);

            // 标题（固定）
            TextView tvTitle = new TextView(App.get());
            tvTitle.setText("申请无障碍权限");
            tvTitle.setTextSize(20);
            tvTitle.setTextColor(0xFF000000);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            卡片.addView(tvTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 正文：获权的用途 + 不读隐私
            TextView tvBody = new TextView(App.get());
            tvBody.setText("如果您的手机出现打开悬浮窗后无法点击系统桌面 请开启此权限\n\n该权限仅用于修复部分高版本手机悬浮窗遮挡触摸的问题 在应用内生效 不读取任何隐私");
            tvBody.setTextSize(12);
            tvBody.setTextColor(0xFF8E8E93);
            tvBody.setGravity(Gravity.CENTER);
            tvBody.setLineSpacing(UI.dp(3), 1f);
            LinearLayout.LayoutParams lpBody = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBody.topMargin = UI.dp(10);
            卡片.addView(tvBody, lpBody);

            // 「此后不再提醒」复选框（勾选后无障碍提示永久不再弹）
            LinearLayout cbRow = new LinearLayout(App.get());
            cbRow.setOrientation(LinearLayout.HORIZONTAL);
            cbRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lpCbRow = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCbRow.topMargin = UI.dp(16);
            卡片.addView(cbRow, lpCbRow);

            CheckBox cb = new CheckBox(App.get());
            // Starts from the stored flag; in practice that flag is false here, because the gate
            // returns before this point when it is set.
            cb.setChecked(读不再提醒());
            // 系统默认选择器 + setButtonTintList 着色（灰框 + 勾选蓝）。
            cb.setOnCheckedChangeListener(null);
            try {
                // States are matched in order: checked gets blue, and the empty set catches every
                // other state as grey.
                int[][] states = {{android.R.attr.state_checked}, {}};
                int[] colors = {0xFF007AFF, 0xFFC7C7CC};
                cb.setButtonTintList(new ColorStateList(states, colors));
            } catch (Throwable ignored) {}
            cbRow.addView(cb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView tvCbText = new TextView(App.get());
            tvCbText.setText("此后不再提醒");
            tvCbText.setTextSize(13);
            tvCbText.setTextColor(0xFF8E8E93);
            LinearLayout.LayoutParams lpCbText = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCbText.leftMargin = UI.dp(6);
            cbRow.addView(tvCbText, lpCbText);
            // Tapping the label also flips the box, so the whole row works as one target.
            tvCbText.setOnClickListener(v -> cb.setChecked(!cb.isChecked()));

            LinearLayout row = new LinearLayout(App.get());
            row.setOrientation(LinearLayout.HORIZONTAL);
            int btnH = UI.dp(44);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, btnH);
            rowLp.topMargin = UI.dp(22);
            卡片.addView(row, rowLp);

            // 取消（左，灰）
            TextView btnCancel = new TextView(App.get());
            btnCancel.setText("取消");
            btnCancel.setTextSize(16);
            btnCancel.setTextColor(0xFF0A84FF);
            btnCancel.setTypeface(Typeface.DEFAULT_BOLD);
            btnCancel.setGravity(Gravity.CENTER);
            btnCancel.setBackground(圆角背景(0xFFF2F2F7, 999));
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            cancelLp.weight = 1f;
            row.addView(btnCancel, cancelLp);

            View sp = new View(App.get());
            int gap = UI.dp(12);
            row.addView(sp, new LinearLayout.LayoutParams(gap, 1));

            // 确定（右，申请无障碍）
            TextView btnOk = new TextView(App.get());
            btnOk.setText("确定");
            btnOk.setTextSize(16);
            btnOk.setTextColor(0xFFFFFFFF);
            btnOk.setTypeface(Typeface.DEFAULT_BOLD);
            btnOk.setGravity(Gravity.CENTER);
            btnOk.setBackground(圆角背景(0xFF007AFF, 999));
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            okLp.weight = 1f;
            row.addView(btnOk, okLp);

            加上回弹(btnCancel);
            加上回弹(btnOk);

            // Starts one screen height above its place and fully transparent, so it can slide down
            // into view.
            卡片.setTranslationY(-SCREEN_H);
            卡片.setAlpha(0f);
            遮罩.animate().alpha(1f).setDuration(180).start();
            // Posted so the slide starts only after the card has been attached and laid out.
            卡片.post(() -> {
                try {
                    卡片.animate()
                            .translationY(0f).alpha(1f)
                            .setDuration(340)
                            .setInterpolator(new OvershootInterpolator(0.6f))
                            .start();
                } catch (Throwable ignored) {}
            });

            // 确定 → 申请无障碍：回弹 → 关弹窗 → 跳系统无障碍设置页
            btnOk.setOnClickListener(v -> 回弹后执行(btnOk, () -> { if (遮罩 == 本) 关闭(Perms::openAccessibilitySettings); }));

            // Only 取消 saves the checkbox; a checked box followed by 确定 is not saved.
            btnCancel.setOnClickListener(v -> 回弹后执行(btnCancel, () -> {
                if (遮罩 != 本) return;
                // 勾「此后不再提醒」→ 持久化，以后无障碍提示都不再弹
                if (cb.isChecked()) 写不再提醒(true);
                关闭(null);
            }));
        } catch (Throwable t) {
            // 创建失败：吞掉并降级 Toast，不让调用方崩
            CrashGuard.logOnly("无障碍弹窗创建失败", t);
            try { Toast.makeText(App.get(), "申请无障碍权限", Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
        }
    }

    /**
     * 无障碍闸门：弹「申请无障碍」提示。
     *   - 已授权 → 返回 true（调用方继续执行）
     *   - 未授权 → 弹「申请无障碍」弹窗（每会话一次），返回 false（调用方中止）
     *   - 用户勾了「此后不再提醒」并点取消 → 持久化，此后永不再拦（直接返回 true）
     */
    public static boolean 无障碍闸门(Activity a) {
        // 免责声明弹窗仍在显示时不弹
        try { if (DisclaimerOverlay.正在显示()) return false; } catch (Throwable ignored) {}
        // Once the service is on, the session flag is cleared, so turning it off later can bring
        // the card back.
        if (accessibilityOk()) {
            无障碍弹窗本会话已显示 = false;
            // 刚授权：刷新全部覆盖层
            if (曾拦无障碍) {
                曾拦无障碍 = false;
                // 曾拦无障碍 means an earlier call returned false; the refresh runs once, on the first
                // call that finds the service on.
                try { Overlays.refreshAll(); } catch (Throwable ignored) {}
            }
            return true;
        }
        if (!overlayOk()) return true;  // 已先由统一提示引导悬浮窗，本次不叠加
        if (读不再提醒()) return true;   // 用户已选「不再提醒」，放行
        // Set before the once-per-session check, so every blocked call marks that the gate has
        // blocked.
        曾拦无障碍 = true;
        // Later calls in the session block without showing a card.
        if (无障碍弹窗本会话已显示) return false;
        无障碍弹窗本会话已显示 = true;
        // 没有其他弹窗在显示时才弹
        if (遮罩 == null) {
            try { 对话无障碍(a); } catch (Throwable ignored) {}
        }
        // Also false when no card could be shown because another card was up.
        return false;
    }

    // ───────── 统一权限弹窗 ─────────
    private static FrameLayout 遮罩;
    /**
     * The card inside 遮罩; 关闭 reads it to animate the exit and then clears it.
     */
    private static LinearLayout 卡片;
    /**
     * Kept across calls so 关闭 slides the card out by the same height it came in by.
     */
    private static int SCREEN_H = 1920;

    /**
     * FIFO list of card builders waiting to run. 对话 adds at the tail; 弹下一个 takes from the head, or
     * puts an item back at the head.
     */
    private static final ArrayDeque<Runnable> 排队 = new ArrayDeque<>();

    /**
     * Builds one card, sets 遮罩 and 卡片, and shows it; the caller must have made sure 遮罩 was null.
     */
    private static void 弹出(Activity a, String title, String sub, String desc,
                             String cancel, String ok, Runnable onOk) {
        try {
            SCREEN_H = UI.screenH();
            if (SCREEN_H <= 0) SCREEN_H = 1920;

            遮罩 = new FrameLayout(App.get());
            // Captured so each button can tell whether its own card is still the current one when
            // the tap finishes.
            final FrameLayout 本 = 遮罩;
            遮罩.setBackgroundColor(0xB3000000);
            遮罩.setClickable(true);
            遮罩.setFocusable(false);
            遮罩.setAlpha(0f);
            try {
                遮罩.setElevation(UI.dp(8));
                遮罩.setTranslationZ(UI.dp(8));
            } catch (Throwable ignored) {}
            ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            mp.gravity = Gravity.CENTER;
            decor.addView(遮罩, mp);

            int cardW = (int) Math.floor(300 * UI.density() + 0.5);
            卡片 = new LinearLayout(App.get());
            卡片.setOrientation(LinearLayout.VERTICAL);
            卡片.setPadding(UI.dp(22), UI.dp(26), UI.dp(22), UI.dp(22));
            卡片.setBackground(圆角背景(0xFFFFFFFF, 24));
            try { 卡片.setElevation(UI.dp(30)); } catch (Throwable ignored) {}
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardW,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            cp.gravity = Gravity.CENTER;
            遮罩.addView(卡片, cp);

            // 标题
            TextView tvTitle = new TextView(App.get());
            tvTitle.setText(title);
            tvTitle.setTextSize(20);
            tvTitle.setTextColor(0xFF000000);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            卡片.addView(tvTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A null or empty subtitle adds no view, and the body keeps its 10 dp top margin.
            if (sub != null && !sub.isEmpty()) {
                TextView tvSub = new TextView(App.get());
                tvSub.setText(sub);
                tvSub.setTextSize(13);
                tvSub.setTextColor(0xFF8E8E93);
                tvSub.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = UI.dp(8);
                卡片.addView(tvSub, lp);
            }

            // 正文：每一行居中
            TextView tvBody = new TextView(App.get());
            tvBody.setText(desc);
            tvBody.setTextSize(12);
            tvBody.setTextColor(0xFF8E8E93);
            tvBody.setGravity(Gravity.CENTER);
            tvBody.setLineSpacing(UI.dp(3), 1f);
            LinearLayout.LayoutParams lpBody = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpBody.topMargin = UI.dp(10);
            卡片.addView(tvBody, lpBody);

            LinearLayout row = new LinearLayout(App.get());
            row.setOrientation(LinearLayout.HORIZONTAL);
            int btnH = UI.dp(44);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, btnH);
            rowLp.topMargin = UI.dp(22);
            卡片.addView(row, rowLp);

            // A null or blank cancel label makes a one-button card: "  " trims to empty. The
            // cancel view is built but never added.
            final boolean single = (cancel == null || cancel.trim().isEmpty());
            // 取消（左，灰）
            TextView btnCancel = new TextView(App.get());
            btnCancel.setText(cancel == null ? "" : cancel);
            btnCancel.setTextSize(16);
            btnCancel.setTextColor(0xFF0A84FF);
            btnCancel.setTypeface(Typeface.DEFAULT_BOLD);
            btnCancel.setGravity(Gravity.CENTER);
            btnCancel.setBackground(圆角背景(0xFFF2F2F7, 999));

            if (!single) {
                LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                cancelLp.weight = 1f;
                row.addView(btnCancel, cancelLp);

                View sp = new View(App.get());
                int gap = UI.dp(12);
                // Spacer 12 dp wide and 1 px tall, added only between two buttons.
                row.addView(sp, new LinearLayout.LayoutParams(gap, 1));
            }

            // 确定（中间/右，蓝）
            TextView btnOk = new TextView(App.get());
            btnOk.setText(ok);
            btnOk.setTextSize(16);
            btnOk.setTextColor(0xFFFFFFFF);
            btnOk.setTypeface(Typeface.DEFAULT_BOLD);
            btnOk.setGravity(Gravity.CENTER);
            btnOk.setBackground(圆角背景(0xFF007AFF, 999));

            // Both buttons have width 0 and weight 1, so two buttons share the space left after
            // the gap equally, and a single one fills the row.
            LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            okLp.weight = 1f;
            row.addView(btnOk, okLp);

            加上回弹(btnCancel);
            加上回弹(btnOk);

            // 入场：从上方滑入落定（轻微回弹收尾）+ alpha 淡入
            卡片.setTranslationY(-SCREEN_H);
            卡片.setAlpha(0f);
            遮罩.animate().alpha(1f).setDuration(180).start();
            卡片.post(() -> {
                try {
                    卡片.animate()
                            .translationY(0f).alpha(1f)
                            .setDuration(340)
                            .setInterpolator(new OvershootInterpolator(0.6f))
                            .start();
                } catch (Throwable ignored) {}
            });

            // 取消 → 关闭（不跑 onOk）
            btnCancel.setOnClickListener(v -> 回弹后执行(btnCancel, () -> { if (遮罩 == 本) 关闭(null); }));
            // 确定 → 回弹 → 关闭 → 回调
            btnOk.setOnClickListener(v -> 回弹后执行(btnOk, () -> { if (遮罩 == 本) 关闭(onOk); }));
        } catch (Throwable t) {
            // 创建失败：降级 Toast 吞掉，绝不让调用方崩
            CrashGuard.logOnly("权限弹窗创建失败", t);
            // Building failed partway; the title is shown as a Toast, and the card is not queued
            // again.
            try { Toast.makeText(App.get(), title, Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
        }
    }

    /** 关闭弹窗，动画结束后跑 after（如 onOk），再弹下一个排队弹窗。 */
    private static void 关闭(Runnable after) {
        // Takes local copies and clears the shared fields before the exit animation. A new 对话
        // during the fade then shows at once over the fading card, and late taps fail their 遮罩 ==
        // 本 check.
        FrameLayout 扫 = 遮罩;
        LinearLayout 扫卡 = 卡片;
        遮罩 = null;
        卡片 = null;
        // Nothing on screen: run after and go on with the queue at once.
        if (扫 == null) {
            if (after != null) { try { after.run(); } catch (Throwable ignored) {} }
            弹下一个();
            return;
        }
        try {
            if (扫卡 != null) {
                // The card slides back up by SCREEN_H while fading, speeding up as it leaves.
                扫卡.animate()
                    .translationY(-SCREEN_H).alpha(0f)
                    .setDuration(280)
                    .setInterpolator(new AccelerateInterpolator(1.5f))
                    .start();
            }
            // Removal waits for the overlay's fade; removing 扫 also takes the card inside it.
            扫.animate()
                .alpha(0f)
                .setDuration(280)
                .withEndAction(() -> {
                    try {
                        if (扫.getParent() != null)
                            ((ViewGroup) 扫.getParent()).removeView(扫);
                    } catch (Throwable ignored) {}
                    // after runs only once the overlay is detached, so a settings page opened by
                    // onOk starts after the card is gone.
                    if (after != null) { try { after.run(); } catch (Throwable ignored) {} }
                    弹下一个();
                })
                .start();
        } catch (Throwable t) {
            // If setting up the animation throws, the same removal, callback and queue step run at
            // once.
            try {
                if (扫.getParent() != null)
                    ((ViewGroup) 扫.getParent()).removeView(扫);
            } catch (Throwable ignored) {}
            if (after != null) { try { after.run(); } catch (Throwable ignored) {} }
            弹下一个();
        }
    }

    /** 上一个弹窗收起后，延时 120ms 续弹下一个排队弹窗（连弹不丢）。 */
    private static void 弹下一个() {
        // poll returns null on an empty queue, and then nothing is scheduled.
        Runnable next = 排队.poll();
        // The 120 ms pause lets the old card finish leaving before the next one slides in. A card
        // shown directly in the meantime keeps the screen: the queued one waits at the head for it.
        if (next != null) UI.task(120, () -> { if (遮罩 != null) 排队.addFirst(next); else next.run(); });
    }

    /** 圆角矩形背景。 */
    private static GradientDrawable 圆角背景(int color, int r) {
        // r is in dp; 999 is far more than half a 44 dp button, so those buttons get fully round
        // ends.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(UI.dp(r));
        return g;
    }

    /** 按钮按下时回弹缩小（松手由「回弹后执行」统一弹大并执行动作）。 */
    private static void 加上回弹(View v) {
        if (v == null) return;
        // Only press and cancel are animated here; ACTION_UP is left to the click handler, which
        // calls 回弹后执行.
        v.setOnTouchListener((view, e) -> {
            int act = e.getAction();
            try {
                if (act == MotionEvent.ACTION_DOWN) {
                    view.animate().cancel();
                    view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80)
                            .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                } else if (act == MotionEvent.ACTION_CANCEL) {
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).setDuration(200)
                            .setInterpolator(new OvershootInterpolator(1.8f)).start();
                }
            } catch (Throwable ignored) {}
            // Returning false leaves the event unhandled here, so the view's own click handling
            // still fires.
            return false;
        });
    }

    /**
     * 手机反馈：按下缩小(0.94) → 弹开到 1.0 + Q弹超调回弹，落定后再执行动作。
     * 约 220ms 后触发动作；320ms 兜底确保动作只执行一次。
     */
    private static void 回弹后执行(View v, Runnable action) {
        // A one-element array gives the lambdas a flag they can all change.
        final boolean[] done = {false};
        // Whichever of the end action or the delayed backup runs first does the action; the second
        // finds done set and does nothing.
        Runnable once = () -> { if (!done[0]) { done[0] = true; action.run(); } };
        // With no view there is nothing to animate, so the action runs at once.
        if (v == null) { once.run(); return; }
        try {
            v.animate().cancel();
            // Snaps to the pressed scale, so the release animation always starts from 0.94 even if
            // the press animation had not finished.
            v.setScaleX(0.94f);
            v.setScaleY(0.94f);
            v.animate().scaleX(1f).scaleY(1f).setDuration(220)
                    .setInterpolator(new OvershootInterpolator(1.8f))
                    .withEndAction(once).start();
        } catch (Throwable t) {
            once.run();
        }
        // Backup for when the end action never fires, since a cancelled animation skips
        // withEndAction; 320 ms is 100 ms after the 220 ms spring.
        v.postDelayed(once, 320);
    }

    /** 是否已获得覆盖层权限。 */
    public static boolean has() {
        // Same check as overlayOk, including its true result below Android 6 and on error.
        return overlayOk();
    }
}
