/*
 * Shows the song that MusicPlayer is playing, full screen over its blurred cover: title and
 * artist, scrolling lyrics, a seek slider with elapsed and remaining time, loop/previous/play/next
 * controls, and like and favourite buttons. onCreate builds the whole view tree once in 构建 and
 * keeps the widgets in fields. A Runnable on the main-thread Handler then polls MusicPlayer every
 * 50 ms and calls three refresh methods. Each method compares against cached "last" fields, so a
 * widget is only touched when its state changed. onResume clears the song and lyric caches and
 * restarts the poll; onPause stops it.
 */
package yy.pak1314;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 全屏歌词页:模糊封面背景 · 歌名/歌手 · 歌词 · 进度条与时间 · 播放控制 · 点赞/收藏。
 */
public class LyricsActivity extends Activity {
    /**
     * ARGB colours: 主题色 tints an active like and the repeat-one mode, 收藏色 tints an active
     * favourite, and the white variants differ only in alpha.
     */
    private static final int 主题色 = 0xffff2d55;
    private static final int 白字 = 0xffffffff;
    private static final int 白字半 = 0xccffffff;
    private static final int 白字淡 = 0x8cffffff;
    private static final int 收藏色 = 0xffffd60a;

    private ImageView 背景;
    private TextView 歌名, 歌手;
    private LyricView 歌词视图;
    private MusicSlider 进度条;
    private TextView 已过时间, 剩余时间;
    private ImageView 循环键, 播放键, 赞键, 藏键;
    /**
     * The Handler is bound to the main looper, so the tick runs on the UI thread and can touch
     * views directly.
     */
    private final Handler 主线程 = new Handler(Looper.getMainLooper());

    // 缓存上次刷到控件的状态:每 50ms 滴答只在"真的变了"才碰控件,避免无谓
    // setText/setImageResource/setColorFilter 与重复布局失效。
    private List<LyricView.LyricLine> 上次歌词 = null;
    private MusicPlayer.Song 上次曲 = null;
    private boolean 上次播放 = false;
    /**
     * It starts at -1 so the first 刷循环键 call repaints the loop button, unless the player itself
     * reports -1.
     */
    private int 上次循环 = -1;
    private boolean 上次赞 = false, 上次藏 = false;
    private String 上次歌 = "";
    private boolean 拖动中 = false; // 用户拖进度条时,暂停程序化回写,避免打架
    private boolean 标题动画中 = false; // 标题弹入互斥,防止动画并发把 Y/alpha 震荡

    /**
     * Errors from the refreshes are swallowed so the repost below still happens and polling never
     * silently dies. A throw in 刷歌词 skips the other two refreshes for that tick only.
     */
    private final Runnable 滴答 = new Runnable() {
        @Override public void run() {
            try { 刷歌词(); 刷进度(); 刷按键(); } catch (Throwable ignore) {}
            主线程.postDelayed(this, 50);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try { UI.init(this); } catch (Throwable ignore) {}
        try { UI.铺满系统栏(getWindow(), false); } catch (Throwable t) {}
        try { getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); } catch (Throwable ignore) {}
        try { getWindow().setNavigationBarColor(0); } catch (Throwable ignore) {}
        // If building the layout fails, the error is logged and the activity closes. The return
        // keeps the refresh calls below off the null widget fields.
        try { setContentView(构建(this)); } catch (Throwable t) { CrashGuard.logOnly("LyricsActivity.onCreate", t); finish(); return; }
        try { overridePendingTransition(R.anim.music_enter, R.anim.music_exit); } catch (Throwable ignore) {}
        // Fills the widgets once before the first frame. onResume refreshes again and starts the
        // periodic tick.
        刷歌词(); 刷进度(); 刷按键();
    }

    /** 构图:模糊封面 + 暗罩即背景;顶部 收起键 + 歌名/歌手;中区 歌词(点击跳转);底部 进度条 + 时间 + 循环/上/播/下 + 点赞/收藏。 */
    private View 构建(Context c) {
        // The layers from bottom to top are a dark base colour, the cover image, a translucent
        // black scrim, and the content column.
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(0xff101014);
        背景 = new ImageView(c);
        背景.setScaleType(ImageView.ScaleType.CENTER_CROP);
        背景.setImageResource(R.drawable.bg_subpage);
        root.addView(背景, MATCH_PARENT, MATCH_PARENT);
        try {
            // The blur only applies on Android 12 (S) and newer; older devices show the cover
            // unblurred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 背景.setRenderEffect(RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP));
        } catch (Throwable ignore) {}
        View 暗罩 = new View(c);
        暗罩.setBackgroundColor(0x99000000);
        root.addView(暗罩, MATCH_PARENT, MATCH_PARENT);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, MATCH_PARENT, MATCH_PARENT);

        // 顶部栏(状态栏避让):收起键 / 歌名·歌手 / 等宽占位,标题居中。
        LinearLayout top = new LinearLayout(c);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The window is laid out under the system bars, so the status bar height is added to the
        // top padding to keep the bar below it.
        top.setPadding(UI.dp(10f), 状态栏() + UI.dp(6f), UI.dp(16f), UI.dp(2f));
        col.addView(top, MATCH_PARENT, WRAP_CONTENT);
        ImageView 收起键 = 图标(c, R.drawable.ic_music_chevron_down, UI.dp(20f), 白字半);
        top.addView(收起键, UI.dp(36f), UI.dp(36f));
        收起键.setOnClickListener(v -> 收起());
        LinearLayout 标题区 = new LinearLayout(c);
        标题区.setOrientation(LinearLayout.VERTICAL);
        标题区.setGravity(Gravity.CENTER_HORIZONTAL);
        top.addView(标题区, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        标题区.addView(歌名 = 文字(c, "未在播放", 15f, 白字, true), WRAP_CONTENT, WRAP_CONTENT);
        标题区.addView(歌手 = 文字(c, MusicPlayer.榜单名(), 11.5f, 白字淡, false), WRAP_CONTENT, WRAP_CONTENT);
        // This empty spacer is the same size as the collapse button, so the weighted title area
        // sits centred across the screen.
        top.addView(new View(c), UI.dp(36f), UI.dp(36f));

        // 歌词视图(撑满中间):行点击跳转。
        歌词视图 = new LyricView(c);
        歌词视图.设深色(true);
        歌词视图.设行点击(pos -> {
            // The refresh runs right after the seek so the UI jumps at once rather than on the
            // next tick.
            try { MusicPlayer.跳转到((int) pos); 刷进度(); 刷歌词(); } catch (Throwable ignore) {}
        });
        col.addView(歌词视图, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // 进度条:跳转 + 拖动保护
        进度条 = new MusicSlider(c);
        LinearLayout.LayoutParams 进度参数 = new LinearLayout.LayoutParams(MATCH_PARENT, UI.dp(28f));
        进度参数.leftMargin = UI.dp(20f);
        进度参数.rightMargin = UI.dp(20f);
        col.addView(进度条, 进度参数);
        进度条.setOnSeekListener(f -> { try {
            // f is the slider fraction. For example, with a total of 200000 ms and f = 0.25, the
            // seek goes to 50000 ms. Nothing seeks while the duration is 0.
            int t = MusicPlayer.总时长(); if (t > 0) MusicPlayer.跳转到((int) (t * f));
            刷进度(); 刷歌词();
        } catch (Throwable ignore) {} });
        // Returning false lets the slider still handle the touch. The flag only stops 刷进度 from
        // writing the position back while a finger is down.
        进度条.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) 拖动中 = true;
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) 拖动中 = false;
            return false;
        });

        // 时间行:已过 / 剩余
        LinearLayout 时间行 = new LinearLayout(c);
        时间行.setOrientation(LinearLayout.HORIZONTAL);
        时间行.setPadding(UI.dp(22f), 0, UI.dp(22f), 0);
        col.addView(时间行, MATCH_PARENT, WRAP_CONTENT);
        时间行.addView(已过时间 = 文字(c, "00:00", 10.5f, 白字淡, false), WRAP_CONTENT, WRAP_CONTENT);
        // A zero-size spacer with weight 1 pushes the remaining-time label to the right edge.
        时间行.addView(new View(c), new LinearLayout.LayoutParams(0, 0, 1f));
        时间行.addView(剩余时间 = 文字(c, "00:00", 10.5f, 白字淡, false), WRAP_CONTENT, WRAP_CONTENT);

        // 播放控制:循环 / 上 / 播(实心白圆 + 暗色图标) / 下
        LinearLayout 控制行 = new LinearLayout(c);
        控制行.setOrientation(LinearLayout.HORIZONTAL);
        控制行.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(控制行, MATCH_PARENT, UI.dp(66f));
        控制行.addView(循环键 = 图标(c, R.drawable.ic_music_repeat, UI.dp(19f), 白字半),
                new LinearLayout.LayoutParams(0, UI.dp(50f), 1f));
        循环键.setOnClickListener(v -> { MusicPlayer.切换循环模式(); 刷循环键(); });
        ImageView 上一首键 = 图标(c, R.drawable.ic_music_prev, UI.dp(28f), 白字);
        控制行.addView(上一首键, new LinearLayout.LayoutParams(0, UI.dp(50f), 1f));
        上一首键.setOnClickListener(v -> MusicPlayer.上一首());
        FrameLayout 播放圆 = new FrameLayout(c);
        GradientDrawable 圆底 = new GradientDrawable();
        圆底.setShape(GradientDrawable.OVAL);
        圆底.setColor(白字);
        播放圆.setBackground(圆底);
        LinearLayout.LayoutParams 圆参数 = new LinearLayout.LayoutParams(UI.dp(56f), UI.dp(56f));
        圆参数.leftMargin = UI.dp(22f);
        圆参数.rightMargin = UI.dp(22f);
        控制行.addView(播放圆, 圆参数);
        // The whole white circle is the click target. The icon inside is swapped by 刷按键 when the
        // playing state changes.
        播放圆.setOnClickListener(v -> MusicPlayer.切换());
        播放键 = new ImageView(c);
        播放键.setScaleType(ImageView.ScaleType.CENTER);
        播放键.setImageResource(R.drawable.ic_music_play_ios);
        播放键.setColorFilter(0xff1c1c1e, PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams 键参数 = new FrameLayout.LayoutParams(UI.dp(26f), UI.dp(26f));
        键参数.gravity = Gravity.CENTER;
        播放圆.addView(播放键, 键参数);
        ImageView 下一首键 = 图标(c, R.drawable.ic_music_next, UI.dp(28f), 白字);
        控制行.addView(下一首键, new LinearLayout.LayoutParams(0, UI.dp(50f), 1f));
        下一首键.setOnClickListener(v -> MusicPlayer.下一首());

        // 点赞 / 收藏:切换后即时染色并提示
        LinearLayout 社交行 = new LinearLayout(c);
        社交行.setOrientation(LinearLayout.HORIZONTAL);
        社交行.setGravity(Gravity.CENTER);
        社交行.setPadding(0, UI.dp(2f), 0, UI.dp(14f));
        col.addView(社交行, MATCH_PARENT, UI.dp(50f));
        社交行.addView(赞键 = 社交键(c, R.drawable.ic_music_heart, "点赞"),
                new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        赞键.setOnClickListener(v -> {
            // Does nothing without a current song. Otherwise the button is tinted from the toggle
            // result right away, and 刷赞藏键 then updates the caches so the next tick does not
            // repaint it.
            MusicPlayer.Song s = MusicPlayer.当前歌曲(); if (s == null) return;
            boolean on = MusicFav.切换点赞(s);
            赞键.setColorFilter(on ? 主题色 : 白字半, PorterDuff.Mode.SRC_IN); // 激活=主题色
            MusicPlayer.toast(on ? "已点赞，可在\"我的\"里查看" : "已取消点赞");
            刷赞藏键();
        });
        社交行.addView(藏键 = 社交键(c, R.drawable.ic_music_star_ios, "收藏"),
                new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        藏键.setOnClickListener(v -> {
            MusicPlayer.Song s = MusicPlayer.当前歌曲(); if (s == null) return;
            boolean on = MusicFav.切换收藏(s);
            藏键.setColorFilter(on ? 收藏色 : 白字半, PorterDuff.Mode.SRC_IN);
            MusicPlayer.toast(on ? "已收藏，可在\"我的\"里查看" : "已取消收藏");
            刷赞藏键();
        });
        col.setPadding(0, 0, 0, UI.dp(14f));

        return root;
    }

    // ---------- 动态刷 ----------

    private void 刷歌词() {
        MusicPlayer.Song s = MusicPlayer.当前歌曲();
        // This is a reference comparison, so only a different Song object counts as a new song. On
        // a change it sets the title and subtitle, loads the cover into the background at screen
        // size, and plays the title animation.
        if (s != 上次曲) {
            上次曲 = s;
            if (s != null) {
                歌名.setText(s.name);
                歌手.setText(s.artist + " · " + MusicPlayer.榜单名());
                MusicImages.加载优先(s.pic, 背景, 屏宽(), 屏高(), 0);
                弹歌名();
            } else { 歌名.setText("未在播放"); 歌手.setText(MusicPlayer.榜单名()); }
        }
        List<LyricView.LyricLine> l = MusicPlayer.当前歌词();
        // When lyrics are not loaded yet, it asks the player to make sure they are and reads them
        // again; the result may still be null.
        if (l == null && MusicPlayer.当前歌曲() != null) { MusicPlayer.确保当前歌词(); l = MusicPlayer.当前歌词(); }
        // The lyric list is handed over only when its reference changes, but the playback position
        // is pushed on every call so highlighting follows playback.
        if (l != 上次歌词) { 上次歌词 = l; 歌词视图.设歌词(l); }
        歌词视图.设位置(MusicPlayer.播放位置());
    }

    /** 标题弹入一次(新歌切换):淡入 + 微弹的上移,走 OvershootInterpolator 给一点节奏感。 */
    private void 弹歌名() {
        // An animation already running is left alone. Its end action clears the flag, so the next
        // new song can animate again.
        if (标题动画中) return; // 进行中直接跳过,避免与新一次叠加产生抖动
        标题动画中 = true;
        try {
            歌名.setTranslationY(UI.dp(6f));
            歌名.setAlpha(0f);
            歌名.animate().translationY(0).alpha(1f).setDuration(280)
                    .setInterpolator(new OvershootInterpolator(0.8f))
                    .withEndAction(() -> 标题动画中 = false)
                    .start();
        } catch (Throwable t) {
            // If the animation setup throws, the title is reset to fully visible and unshifted,
            // and the flag is released.
            歌名.setTranslationY(0); 歌名.setAlpha(1f); // 退化:直接归位,不留半淡入/半上移
            标题动画中 = false;
        }
    }

    private void 刷进度() {
        try {
            int total = MusicPlayer.总时长();
            int pos = MusicPlayer.播放位置();
            // The fraction is clamped to 0..1: a position of 90000 ms out of 180000 ms gives 0.5,
            // and a total of 0 gives 0. Remaining time is floored at 0, so a position past the end
            // shows 00:00.
            if (!拖动中 && 进度条 != null) 进度条.设进度(total > 0 ? Math.max(0f, Math.min(1f, (float) pos / total)) : 0f);
            if (已过时间 != null) 已过时间.setText(时分秒(pos));
            if (剩余时间 != null) 剩余时间.setText(时分秒(Math.max(0, total - pos)));
        } catch (Throwable ignore) {}
    }

    private void 刷按键() {
        boolean p = MusicPlayer.是否播放中();
        // The icon resource is only swapped when the playing state flips.
        if (p != 上次播放) { 上次播放 = p; 播放键.setImageResource(p ? R.drawable.ic_music_pause_ios : R.drawable.ic_music_play_ios); }
        刷循环键();
        刷赞藏键();
    }

    private void 刷循环键() {
        int m = MusicPlayer.循环模式();
        if (m == 上次循环) return;
        // Only mode 1 gets the repeat-one icon and the accent tint; every other mode value shows
        // the plain repeat icon in half-white.
        上次循环 = m; boolean one = (m == 1);
        循环键.setImageResource(one ? R.drawable.ic_music_repeat_one : R.drawable.ic_music_repeat);
        循环键.setColorFilter(one ? 主题色 : 白字半, PorterDuff.Mode.SRC_IN);
    }

    private void 刷赞藏键() {
        MusicPlayer.Song s = MusicPlayer.当前歌曲();
        String url = (s != null) ? s.url : "";
        // With no song the url is empty, both flags are false, and MusicFav is not queried.
        boolean 赞 = !url.isEmpty() && MusicFav.是否点赞(url);
        boolean 藏 = !url.isEmpty() && MusicFav.是否收藏(url);
        // It exits early only when both flags and the song url all match the last painted state.
        if (赞 == 上次赞 && 藏 == 上次藏 && url.equals(上次歌)) return; // 状态没变,不重复染色
        上次赞 = 赞; 上次藏 = 藏; 上次歌 = url;
        赞键.setColorFilter(赞 ? 主题色 : 白字半, PorterDuff.Mode.SRC_IN);
        藏键.setColorFilter(藏 ? 收藏色 : 白字半, PorterDuff.Mode.SRC_IN);
    }

    /** 平滑向下收起 + 还原页面切换动画。 */
    private void 收起() {
        // Slides the content down 28dp and fades it over 220 ms. finish is called immediately
        // afterwards, and the overridden finish adds the exit transition.
        try { ((ViewGroup) getWindow().getDecorView()).getChildAt(0)
                .animate().translationY(UI.dp(28f)).alpha(0f).setDuration(220).start();
        } catch (Throwable ignore) {}
        finish();
    }

    // ---------- 工具 ----------

    private static String 时分秒(int ms) {
        // For example, 125000 ms becomes 125 s and "02:05". Minutes are not wrapped at 60, so 3700
        // s shows "61:40", and negative input shows "00:00".
        int s = Math.max(0, ms) / 1000; return String.format("%02d:%02d", s / 60, s % 60);
    }
    private int 状态栏() {
        // Reads the platform status bar height resource and falls back to 24dp when it is missing
        // or the lookup throws.
        try { int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            return id > 0 ? getResources().getDimensionPixelSize(id) : UI.dp(24f);
        } catch (Throwable t) { return UI.dp(24f); }
    }
    /**
     * These screen sizes go to the cover loader; if the display metrics cannot be read, fixed dp
     * sizes are used instead.
     */
    private int 屏宽() { try { return getResources().getDisplayMetrics().widthPixels; } catch (Throwable t) { return UI.dp(360f); } }
    private int 屏高() { try { return getResources().getDisplayMetrics().heightPixels; } catch (Throwable t) { return UI.dp(640f); } }

    /**
     * Builds a single-line label in sp units without extra font padding. Bold is faked through the
     * paint rather than by using a bold typeface.
     */
    static TextView 文字(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        if (bold) t.getPaint().setFakeBoldText(true);
        return t;
    }
    private static ImageView 图标(Context c, int res, int size, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Callers in this file pass their own layout params to addView, which replace these.
        v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return v;
    }
    private static ImageView 社交键(Context c, int res, String desc) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        // Starts with the neutral half-white tint, which 刷赞藏键 repaints once a liked or favourited
        // song is current.
        v.setColorFilter(白字半, PorterDuff.Mode.SRC_IN);
        v.setContentDescription(desc); // 无障碍:语义按钮
        return v;
    }

    // ---------- 生命周期 ----------

    @Override protected void onResume() {
        super.onResume();
        try {
            // 重入时清空缓存,强制重刷一次歌词/标题/封面
            上次歌词 = null; 上次曲 = null;
            刷歌词(); 刷进度(); 刷按键();
            // Removing the callback before posting keeps two tick loops from running at once.
            主线程.removeCallbacks(滴答); 主线程.postDelayed(滴答, 200);
        } catch (Throwable ignore) {}
    }
    /**
     * Stops polling while the page is not in the foreground.
     */
    @Override protected void onPause() { super.onPause(); try { 主线程.removeCallbacks(滴答); } catch (Throwable ignore) {} }
    @Override protected void onDestroy() { super.onDestroy(); try { UI.退场(this); } catch (Throwable ignore) {} }
    /**
     * Every way of closing the page, including 收起 and a failed onCreate, uses the same transition
     * animations.
     */
    @Override public void finish() { super.finish(); try { overridePendingTransition(R.anim.music_enter, R.anim.music_exit); } catch (Throwable ignore) {} }
    /**
     * Back goes through 收起 so it gets the same slide-down as the collapse button.
     */
    @Override public void onBackPressed() { 收起(); }
}
