package yy.pak1314;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/** 启动页：assets 解压完后挂上 home.aly 首页，接好视频卡片与悬浮窗开关 kg。 */
public class HomeActivity extends Activity {

    /** 离屏预热悬浮窗期间为 true，此时首页 pager 的切页不同步底栏。 */
    public static volatile boolean 预热中;
    /** 悬浮球是否已由 kg 打开。 */
    public static boolean kgOpened;
    /** 最近一次应用的主题，悬浮窗重建后再跑一次。 */
    public static Runnable 当前主题函数;
    private static boolean 黑色主题;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.init(this);
        UI.铺满系统栏(getWindow(), true);
        // The 听歌 row of page_home.aly (onClick="打开音乐") opens the music player.
        Lay.putClick("打开音乐", () -> {
            startActivity(new android.content.Intent(this, MusicActivity.class));
            overridePendingTransition(R.anim.music_enter, 0);
        });
        // Rows of page_settings.aly: snow on the home screen, the teammate mark, the floating toast.
        Lay.putClick("下雪", () -> {
            ViewGroup snow = Globals.group("snowContainer");
            if (SnowEngine.isRunning()) SnowEngine.stop(snow); else SnowEngine.start(snow);
        });
        Lay.putClick("队友图标", () -> TeamMark.toggle(!TeamMark.已显示()));
        Lay.putClick("大子弹提示", FloatToast::show);
        Assets.whenReady(() -> {
            if (isFinishing() || isDestroyed()) return;
            View root = LayoutHome.build();
            setContentView(root);
            wireKg();
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Posted, so it runs after this first frame has been drawn.
                    root.post(HomeActivity::首页已显示);
                    return true;
                }
            });
        });
    }

    private static void 首页已显示() {
        SplashBridge.homeVisible();
        预热中 = true;
        try { LayoutWindow.预热(); LayoutWindow.预热头像(); }
        catch (Throwable t) { CrashGuard.logOnly("HomeActivity.预热", t); }
        finally { 预热中 = false; }
    }

    private void wireKg() {
        View kg = Globals.view("kg");
        if (kg == null) return;
        kg.setOnClickListener(v -> {
            if (kgOpened) {
                LayoutWindow.极速退出悬浮窗系统();
            } else if (!Perms.overlayOk()) {
                UI.hint("请先开启悬浮窗权限");
                Perms.openOverlaySettings();
            } else {
                LayoutWindow.build();
                LayoutWindow.添加悬浮球();
                kgOpened = true;
            }
            刷新kg();
        });
        刷新kg();
    }

    private static void 刷新kg() {
        TextView kt = Globals.get("kgText");
        if (kt != null) {
            kt.setText(kgOpened ? "关闭悬浮窗" : "启动悬浮窗");
            kt.setTextColor(kgOpened ? 0xFF000000 : 0xFFFFFFFF);
        }
        View kg = Globals.view("kg");
        if (kg != null) Tools.设置边框(kg, 1, 0xFF000000, kgOpened ? 0xFFFFFFFF : 0xFF000000, 90f);
    }

    @Override protected void onPause() { super.onPause(); LayoutHome.暂停视频(); }
    @Override protected void onResume() { super.onResume(); LayoutHome.恢复视频(); Perms.ensure(this); }
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == Perms.REQ_LEGACY_STORAGE) UI.hint(Perms.storageOk() ? "存储权限已授权" : "存储权限获取失败");
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // The player is static; a newer home screen's player is left alone.
        View card = Globals.view("homeCardVideo");
        if (card == null || card.getContext() == this) LayoutHome.releaseVideo();
        UI.退场(this);
    }

    // ====== 主题 ======
    public static boolean 是黑色主题() { return 黑色主题; }
    /** 首页与系统栏换回白底深色图标，悬浮窗面板换白卡深字。 */
    public static void 应用白色主题() {
        面板主题(false);
        Activity a = UI.act();
        if (a != null) {
            a.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
            UI.铺满系统栏(a.getWindow(), true);
        }
        for (String id : new String[]{"mainui", "pagerWrap", "pager"}) {
            View v = Globals.view(id);
            if (v != null) v.setBackgroundColor(0xFFFFFFFF);
        }
        ViewGroup pager = Globals.group("pager");
        if (pager != null) for (int i = 0; i < pager.getChildCount(); i++) pager.getChildAt(i).setBackgroundColor(0xFFFFFFFF);
    }
    /** 悬浮窗面板换深卡浅字。 */
    public static void 应用黑色主题() { 面板主题(true); }

    private static void 面板主题(boolean 黑) {
        黑色主题 = 黑;
        当前主题函数 = 黑 ? HomeActivity::应用黑色主题 : HomeActivity::应用白色主题;
        for (String id : new String[]{"leftCard", "cc"}) {
            View c = Globals.view(id);
            if (c instanceof CardView) ((CardView) c).setCardBackgroundColor(黑 ? 0xFF1C1C1E : 0xFFFFFFFF);
        }
        换字色(Globals.view("窗体"), 黑);
    }
    // Swaps only the panel's body text and unselected tab colours; text on coloured pills keeps its own.
    private static void 换字色(View v, boolean 黑) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            int c = t.getCurrentTextColor();
            if (c == (黑 ? 0xFF1C1C1E : 0xFFEDEDED)) t.setTextColor(黑 ? 0xFFEDEDED : 0xFF1C1C1E);
            else if (c == (黑 ? 0xFF999999 : 0xFFAAAAAA)) t.setTextColor(黑 ? 0xFFAAAAAA : 0xFF999999);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) 换字色(((ViewGroup) v).getChildAt(i), 黑);
    }

    // ====== 左上角红字 ======
    public static void 显示左上角红字() {
        if (Boolean.TRUE.equals(Globals.get("红字已启用"))) RedText.show();
    }
    public static void 物理移除红字() { RedText.hide(); }

    public static void addLog(String s) { Log.i("yy.pak1314", String.valueOf(s)); }
}
