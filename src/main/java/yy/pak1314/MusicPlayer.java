/*
 * Keeps one process-wide player state in static fields: a song list fetched as a JSON array over
 * HTTP, one MediaPlayer at a time, a loop mode, and lyrics parsed from LRC text. Network work runs
 * on the single 网络 thread, and its results are handed to UI.runUi before any static field is
 * changed. The page built by 构建播放页 keeps its views in static fields; 绑定播放页 and 解绑播放页 decide
 * whether 刷新页 may touch them, and 释放播放页 drops them. Every state change ends in 变化, which refreshes
 * the page and the wave component, and calls MusicService once a player exists. A play request
 * made before the list arrives is kept in 想播 and carried out when loading finishes.
 */
package yy.pak1314;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 音乐播放器：榜单（HTTP 取 JSON）、MediaPlayer 播放、播放页、歌词、搜索与歌曲行。
 *
 * <p>状态全在主线程读写；网络在后台线程取，结果 post 回主线程。
 * 榜单地址取 SharedPreferences "yy_music" 的 "chart_url"，缺省为字符串资源 music_chart_url。
 * 每次状态变化都刷新播放页与 {@link MusicService} 通知。</p>
 */
public final class MusicPlayer {
    private MusicPlayer() { }

    /**
     * url is the key used to match songs in rows, favourites and 播放或追加; lrc holds either an http
     * address or the LRC text itself.
     */
    public static class Song { public String name = "", artist = "", url = "", pic = "", lrc = ""; }

    /** 歌曲行尾部收藏 / 点赞键的回调。 */
    public interface 行操作 { void 切换收藏(Song s); void 切换点赞(Song s); }

    private static final int 主题色 = 0xFFFF2D55, 收藏色 = 0xFFFFD60A, 白字 = 0xFFFFFFFF, 白字半 = 0xCCFFFFFF;
    /**
     * With one thread, chart and lyric fetches run one after another in the order they are
     * submitted.
     */
    private static final ExecutorService 网络 = Executors.newSingleThreadExecutor(r -> new Thread(r, "music-net"));

    private static final List<Song> 歌单 = new ArrayList<>();
    private static boolean 加载中;
    /**
     * Stays -1 until a list has loaded or a song has been picked.
     */
    private static int 当前下标 = -1;
    private static Song 当前;
    private static MediaPlayer mp;
    /**
     * 想播 is the wish to play and may change while the list loads or the player prepares; 已就绪 is
     * true only between onPrepared and release, and it guards every duration, position and seek
     * call; 问过通知 makes the permission request happen at most once per process.
     */
    private static boolean 已就绪, 想播, 问过通知;
    private static int 循环 = 0;
    /**
     * 歌词曲 is the song whose lines are in 歌词, and 歌词请求曲 is the song with a fetch in flight; both
     * are compared by reference, not by url.
     */
    private static Song 歌词曲, 歌词请求曲;
    private static List<LyricView.LyricLine> 歌词;

    // 播放页控件；释放播放页后清空。
    private static Activity 页;
    private static boolean 已绑定;
    private static TextView 页歌名, 页歌手;
    private static MusicCoverView 页封面;
    private static TonearmView 页唱臂;
    private static ImageView 页播放, 页循环, 页赞, 页藏;
    /**
     * Last cover address handed to the image loader; it is reset on each build, so a new page
     * loads the cover even for the same song.
     */
    private static String 页封面地址;

    // ---------------- 播放页 ----------------

    public static View 构建播放页(Activity a) {
        页 = a;
        页封面地址 = null;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF101014);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding is the status bar height plus 6dp, so the top bar starts below the
        // status bar.
        col.setPadding(0, 状态栏(a) + UI.dp(6f), 0, UI.dp(24f));
        root.addView(col, MATCH_PARENT, MATCH_PARENT);

        // 顶栏：收起 / 榜单名 / 搜索 / 我的
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UI.dp(10f), 0, UI.dp(10f), 0);
        col.addView(top, MATCH_PARENT, UI.dp(48f));
        ImageView 收起 = 图标(a, R.drawable.ic_music_chevron_down, 白字半, "收起");
        top.addView(收起, UI.dp(40f), UI.dp(40f));
        // Collapsing only finishes the activity; playback is not stopped.
        收起.setOnClickListener(v -> a.finish());
        TextView 标题 = LyricsActivity.文字(a, 榜单名(), 15f, 白字, true);
        标题.setGravity(Gravity.CENTER);
        top.addView(标题, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        ImageView 搜 = 图标(a, R.drawable.ic_music_search, 白字半, "搜索");
        top.addView(搜, UI.dp(40f), UI.dp(40f));
        搜.setOnClickListener(v -> 打开(a, SearchActivity.class));
        ImageView 我 = 图标(a, R.drawable.ic_music_mine, 白字半, "我的");
        top.addView(我, UI.dp(40f), UI.dp(40f));
        我.setOnClickListener(v -> 打开(a, MineActivity.class));

        // 唱片 + 唱臂：唱臂盖在唱片上，按唱片圆心与半径对准。
        FrameLayout 唱盘 = new FrameLayout(a);
        col.addView(唱盘, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        int 盘 = UI.dp(240f);
        View 黑胶 = new View(a);
        GradientDrawable 胶底 = new GradientDrawable();
        胶底.setShape(GradientDrawable.OVAL);
        胶底.setColor(0xFF1C1C1E);
        胶底.setStroke(UI.dp(2f), 0x33FFFFFF);
        黑胶.setBackground(胶底);
        唱盘.addView(黑胶, new FrameLayout.LayoutParams(盘, 盘, Gravity.CENTER));
        页封面 = new MusicCoverView(a);
        页封面.设圆角(0);
        页封面.setImageResource(R.drawable.ic_music_note);
        // The cover is two thirds of the 240dp disc and sits centred on it.
        唱盘.addView(页封面, new FrameLayout.LayoutParams(盘 * 2 / 3, 盘 * 2 / 3, Gravity.CENTER));
        页封面.setOnClickListener(v -> 打开(a, LyricsActivity.class));
        页唱臂 = new TonearmView(a);
        唱盘.addView(页唱臂, MATCH_PARENT, MATCH_PARENT);
        // Runs on every layout pass and gives the centre of the disc container and the disc
        // radius; for a 400×500 px container that is (200, 250) with radius 盘/2.
        唱盘.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                页唱臂.对准((r - l) / 2f, (b - t) / 2f, 盘 / 2f));

        // 歌名 / 歌手
        页歌名 = LyricsActivity.文字(a, "未在播放", 20f, 白字, true);
        col.addView(页歌名, WRAP_CONTENT, WRAP_CONTENT);
        页歌手 = LyricsActivity.文字(a, 榜单名(), 13f, 0x8CFFFFFF, false);
        页歌手.setPadding(0, UI.dp(6f), 0, UI.dp(10f));
        col.addView(页歌手, WRAP_CONTENT, WRAP_CONTENT);

        // 点赞 / 收藏 / 歌词
        LinearLayout 社交 = new LinearLayout(a);
        社交.setGravity(Gravity.CENTER);
        col.addView(社交, MATCH_PARENT, UI.dp(48f));
        页赞 = 图标(a, R.drawable.ic_music_heart, 白字半, "点赞");
        社交.addView(页赞, new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        // With no current song the tap does nothing; the toast text follows the value returned by
        // MusicFav.切换点赞.
        页赞.setOnClickListener(v -> {
            if (当前 == null) return;
            toast(MusicFav.切换点赞(当前) ? "已点赞，可在\"我的\"里查看" : "已取消点赞");
            MusicFav.通知界面();
        });
        页藏 = 图标(a, R.drawable.ic_music_star_ios, 白字半, "收藏");
        社交.addView(页藏, new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        页藏.setOnClickListener(v -> {
            if (当前 == null) return;
            toast(MusicFav.切换收藏(当前) ? "已收藏，可在\"我的\"里查看" : "已取消收藏");
            MusicFav.通知界面();
        });
        ImageView 词 = 图标(a, R.drawable.ic_music_comment, 白字半, "歌词");
        社交.addView(词, new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        词.setOnClickListener(v -> 打开(a, LyricsActivity.class));

        // 循环 / 上一首 / 播放暂停 / 下一首
        LinearLayout 控制 = new LinearLayout(a);
        控制.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(控制, MATCH_PARENT, UI.dp(72f));
        页循环 = 图标(a, R.drawable.ic_music_repeat, 白字半, "循环模式");
        控制.addView(页循环, new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        页循环.setOnClickListener(v -> 切换循环模式());
        ImageView 上 = 图标(a, R.drawable.ic_music_prev, 白字, "上一首");
        控制.addView(上, new LinearLayout.LayoutParams(0, UI.dp(44f), 1f));
        上.setOnClickListener(v -> 上一首());
        页播放 = 图标(a, R.drawable.ic_music_play_ios, 0xFF1C1C1E, "播放");
        GradientDrawable 圆 = new GradientDrawable();
        圆.setShape(GradientDrawable.OVAL);
        圆.setColor(白字);
        页播放.setBackground(圆);
        页播放.setPadding(UI.dp(16f), UI.dp(16f), UI.dp(16f), UI.dp(16f));
        控制.addView(页播放, UI.dp(62f), UI.dp(62f));
        页播放.setOnClickListener(v -> 切换());
        ImageView 下 = 图标(a, R.drawable.ic_music_next, 白字, "下一首");
        控制.addView(下, new LinearLayout.LayoutParams(0, UI.dp(44f), 1f));
        下.setOnClickListener(v -> 下一首());
        // An empty weighted slot that balances the loop button, so the fixed 62dp play button
        // stays centred between equal halves.
        View 占位 = new View(a);
        控制.addView(占位, new LinearLayout.LayoutParams(0, UI.dp(40f), 1f));
        return root;
    }

    /** 播放页建好后：榜单未载则开始加载。 */
    public static void 进入就绪() {
        // 加载榜单 checks 加载中 itself, so calling this again while a load is running does not start a
        // second fetch.
        if (歌单.isEmpty()) 加载榜单();
        刷新页();
    }

    /**
     * Changes made while the page was unbound were skipped by 刷新页, so binding repaints the whole
     * page at once.
     */
    public static void 绑定播放页() { 已绑定 = true; 刷新页(); }
    public static void 解绑播放页() { 已绑定 = false; }

    /** 页面销毁：丢开该页的控件引用，播放照常继续；持有的页未销毁则关的是旧页，不动。 */
    public static void 释放播放页() {
        // If the held page is still alive, the call came from an older page destroyed after a
        // newer one was built, and the newer page's views must be kept.
        if (页 != null && !页.isDestroyed()) return;
        已绑定 = false;
        页 = null; 页歌名 = 页歌手 = null; 页封面 = null; 页唱臂 = null;
        页播放 = 页循环 = 页赞 = 页藏 = null;
    }

    public static void 刷新社交键() {
        // The page views are set and cleared together, so one null check covers all of them; with
        // no song the url is empty.
        if (页赞 == null) return;
        String url = 当前 != null ? 当前.url : "";
        页赞.setColorFilter(MusicFav.是否点赞(url) ? 主题色 : 白字半, PorterDuff.Mode.SRC_IN);
        页藏.setColorFilter(MusicFav.是否收藏(url) ? 收藏色 : 白字半, PorterDuff.Mode.SRC_IN);
    }

    /** 只在播放页在前台（已绑定）时刷控件；重新绑定时整页刷一次。 */
    private static void 刷新页() {
        // 页歌名 stands for all page views here because they are created and cleared as a group.
        if (页歌名 == null || !已绑定) return;
        页歌名.setText(当前 != null ? 当前.name : "未在播放");
        页歌手.setText(当前 != null ? 当前.artist + " · " + 榜单名() : (加载中 ? "正在加载榜单…" : 榜单名()));
        String pic = 当前 != null ? 当前.pic : "";
        // The cover is only reloaded when the address changes, not on every refresh; the 160dp
        // image is requested with a radius of half its side.
        if (!pic.equals(页封面地址)) {
            页封面地址 = pic;
            int s = UI.dp(160f);
            MusicImages.加载优先(pic, 页封面, s, s, s / 2);
        }
        boolean p = 是否播放中();
        页播放.setImageResource(p ? R.drawable.ic_music_pause_ios : R.drawable.ic_music_play_ios);
        页播放.setContentDescription(p ? "暂停" : "播放");
        // The tonearm follows the playing state: lowered while playing, raised otherwise.
        if (p) 页唱臂.落下(); else 页唱臂.抬起();
        页循环.setImageResource(循环 == 1 ? R.drawable.ic_music_repeat_one : R.drawable.ic_music_repeat);
        页循环.setColorFilter(循环 == 1 ? 主题色 : 白字半, PorterDuff.Mode.SRC_IN);
        刷新社交键();
    }

    /** 每次变化：刷播放页、声波，并让通知跟上（播放器建立后才有通知）。 */
    private static void 变化() {
        刷新页();
        子页面组件.刷新声波(是否播放中());
        // MusicService.刷新 is only called once a MediaPlayer exists.
        if (mp != null) MusicService.刷新(App.get());
    }

    // ---------------- 榜单 ----------------

    private static String 榜单地址() {
        Context c = App.get();
        // A saved "chart_url" preference overrides the address from the string resource.
        return c.getSharedPreferences("yy_music", Context.MODE_PRIVATE)
                .getString("chart_url", c.getString(R.string.music_chart_url));
    }

    private static void 加载榜单() {
        if (加载中) return;
        加载中 = true;
        final String 地址 = 榜单地址();
        网络.execute(() -> {
            // Entries without a url are dropped; an exception partway through keeps the songs
            // already collected, and an empty result is reported below.
            List<Song> got = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(取文本(地址));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Song s = new Song();
                    s.name = o.optString("name", ""); s.artist = o.optString("artist", "");
                    s.url = o.optString("url", ""); s.pic = o.optString("pic", ""); s.lrc = o.optString("lrc", "");
                    if (!s.url.isEmpty()) got.add(s);
                }
            } catch (Throwable t) { CrashGuard.logOnly("MusicPlayer.加载榜单", t); }
            UI.runUi(() -> {
                加载中 = false;
                // A failed load also clears 想播, so a pending play request is dropped rather than
                // retried.
                if (got.isEmpty()) { toast("榜单加载失败"); 想播 = false; 刷新页(); return; }
                // The whole list is replaced; an existing current song and its index are kept as
                // they are.
                歌单.clear(); 歌单.addAll(got);
                // After a first load the first song becomes current, but it plays only if 想播 was
                // set while loading.
                if (当前 == null) { 当前下标 = 0; 当前 = 歌单.get(0); }
                for (Song s : 歌单) MusicImages.预热(s.pic);
                if (想播) 播放下标(当前下标); else 变化();
            });
        });
    }

    private static String 取文本(String 地址) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(地址).openConnection();
        // 8 s to connect and 15 s between reads; a timeout throws and is caught by each caller.
        c.setConnectTimeout(8000); c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    public static String 榜单名() { return "热歌榜"; }
    /**
     * Returns a copy, so callers cannot change the list.
     */
    public static List<Song> 歌单快照() { return new ArrayList<>(歌单); }
    public static Song 当前歌曲() { return 当前; }

    // ---------------- 播放 ----------------

    private static void 播放下标(int i) {
        // Indexes outside the list are ignored, for example -1 before any list has loaded.
        if (i < 0 || i >= 歌单.size()) return;
        释放播放器();
        当前下标 = i; 当前 = 歌单.get(i); 想播 = true;
        // On Android 13 and later the notification permission is asked once through the page
        // activity; the result is not examined here.
        if (!问过通知 && 页 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {     // 首次开播前问一次通知权限
            问过通知 = true; 页.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0); }
        Song s = 当前;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // 有本地缓存放本地文件，否则边播直链边缓存。
            File f = MusicCache.本地(s.url);
            // Without a cached file the url is streamed while MusicCache.后台缓存 is started for it.
            if (f == null) MusicCache.后台缓存(s.url);
            mp.setDataSource(f != null ? f.getAbsolutePath() : s.url);
            // The error listener compares with this captured player, while the prepared and
            // completion listeners compare with the current field, so callbacks from a replaced
            // player are ignored.
            final MediaPlayer me = mp;
            mp.setOnPreparedListener(m -> {
                if (m != mp) return;
                已就绪 = true;
                // Starts only if 想播 is still true; 切换 may have flipped it while the player was
                // preparing.
                if (想播) m.start();
                变化();
            });
            mp.setOnCompletionListener(m -> { if (m == mp) 播完(); });
            mp.setOnErrorListener((m, w, e) -> {
                if (m == me) { toast("播放失败：" + s.name); 想播 = false; 释放播放器(); 变化(); }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mp.prepareAsync();
        } catch (Throwable t) {
            CrashGuard.logOnly("MusicPlayer.播放", t);
            toast("播放失败：" + s.name);
            想播 = false;
            释放播放器();
        }
        // Refreshes at once, so the new title shows while the player is still preparing.
        变化();
    }

    private static void 播完() {
        // In single loop the same player is rewound and restarted; otherwise playback moves on to
        // the next song, wrapping at the end.
        if (循环 == 1) { mp.seekTo(0); mp.start(); 变化(); }
        else 下一首();
    }

    private static void 释放播放器() {
        // Release errors are ignored; the field is cleared in every case.
        if (mp != null) { try { mp.release(); } catch (Throwable ignored) { } }
        mp = null; 已就绪 = false;
    }

    public static void 切换() {
        // With no current song the wish to play is kept: an empty list is loaded and played when
        // loading ends, otherwise the first song starts.
        if (当前 == null) { 想播 = true; if (歌单.isEmpty()) 加载榜单(); else 播放下标(0); return; }
        // After an error or 全部停止 there is no player, so the current song restarts from the
        // beginning.
        if (mp == null) { 播放下标(当前下标 >= 0 ? 当前下标 : 0); return; }
        if (已就绪) {
            if (mp.isPlaying()) { mp.pause(); 想播 = false; } else { mp.start(); 想播 = true; }
        } else 想播 = !想播;
        变化();
    }

    /**
     * Indexes wrap around: with 5 songs, 下一首 from 4 gives (4+1)%5 = 0, and 上一首 from 0 gives
     * (0-1+5)%5 = 4.
     */
    public static void 下一首() { if (!歌单.isEmpty()) 播放下标((当前下标 + 1) % 歌单.size()); }
    public static void 上一首() { if (!歌单.isEmpty()) 播放下标((当前下标 - 1 + 歌单.size()) % 歌单.size()); }

    /** 停止并释放播放器，关掉通知服务。 */
    public static void 全部停止() {
        // 变化 is not used here: the service is stopped directly, and the waves are told false
        // because no player is left.
        想播 = false;
        释放播放器();
        MusicService.停止(App.get());
        刷新页();
        子页面组件.刷新声波(false);
    }

    public static void 跳转到(int ms) {
        if (mp == null || !已就绪) return;
        // The target is clamped to 0..duration; 500000 ms on a 240000 ms track seeks to 240000.
        mp.seekTo(Math.max(0, Math.min(ms, mp.getDuration())));
        变化();
    }

    /**
     * These return 0 or false whenever no prepared player exists.
     */
    public static int 总时长() { return mp != null && 已就绪 ? mp.getDuration() : 0; }
    public static int 播放位置() { return mp != null && 已就绪 ? mp.getCurrentPosition() : 0; }
    public static boolean 是否播放中() { return mp != null && 已就绪 && mp.isPlaying(); }

    /** 0 列表循环，1 单曲循环。 */
    public static void 切换循环模式() {
        // The two modes alternate: 0 becomes 1 and 1 becomes 0.
        循环 = (循环 + 1) % 2;
        toast(循环 == 1 ? "单曲循环" : "列表循环");
        变化();
    }
    public static int 循环模式() { return 循环; }

    // ---------------- 歌词 ----------------

    /** 当前歌的歌词；未取到时为 null。同一首歌返回同一个列表对象。 */
    public static List<LyricView.LyricLine> 当前歌词() { return 当前 != null && 歌词曲 == 当前 ? 歌词 : null; }

    /** 后台取当前歌的 LRC（lrc 字段是地址则下载，否则本身就是 LRC 文本）。 */
    public static void 确保当前歌词() {
        final Song s = 当前;
        // Skips the fetch if lines are already loaded or a request for the same song is still
        // pending.
        if (s == null || 歌词曲 == s || 歌词请求曲 == s) return;
        歌词请求曲 = s;
        网络.execute(() -> {
            String text = s.lrc;
            // A download failure leaves empty text, which parses to an empty list rather than
            // null.
            try { if (text.startsWith("http")) text = 取文本(text); }
            catch (Throwable t) { text = ""; }
            final List<LyricView.LyricLine> l = 解析歌词(text);
            UI.runUi(() -> {
                // The pending marker is cleared only if no newer request has replaced it.
                if (歌词请求曲 == s) 歌词请求曲 = null;
                // The result is dropped if the song changed during the fetch; a later call can
                // then request lyrics for the new song.
                if (当前 == s) { 歌词曲 = s; 歌词 = l; }
            });
        });
    }

    /**
     * Matches [mm:ss], [mm:ss.f] or [mm:ss:f], with the fraction in group 3.
     */
    private static final Pattern 时间签 = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

    /** LRC → 按时间排序的行；一行多个时间签各成一行，无时间签的行（如 [ar:…]）跳过。 */
    static List<LyricView.LyricLine> 解析歌词(String text) {
        List<LyricView.LyricLine> out = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            Matcher m = 时间签.matcher(line);
            List<Long> ts = new ArrayList<>();
            int end = 0;
            // Only tags that follow one another from the start of the line count; the first gap
            // ends the loop and leaves any later tag inside the text.
            while (m.find() && m.start() == end) {
                String f = m.group(3) == null ? "0" : m.group(3);
                // The fraction is turned into ms: "5" gives 500, "25" gives 250, "250" gives 250;
                // with more than three digits the first three are kept, so "2500" gives 250.
                // [01:02.5] gives 60000 + 2000 + 500 = 62500.
                long frac = Long.parseLong(f) * (f.length() == 1 ? 100 : f.length() == 2 ? 10 : 1);
                if (f.length() > 3) frac = Long.parseLong(f.substring(0, 3));
                ts.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + frac);
                end = m.end();
            }
            String txt = line.substring(end).trim();
            // Lines with tags but no text are dropped; lines without a leading tag leave ts empty
            // and add nothing.
            if (txt.isEmpty()) continue;
            for (long t : ts) out.add(new LyricView.LyricLine(t, txt));
        }
        // Collections.sort is stable, so lines sharing a time keep their file order.
        Collections.sort(out, (a, b) -> Long.compare(a.时间ms, b.时间ms));
        return out;
    }

    // ---------------- 搜索与歌曲行 ----------------

    /** 在已加载的榜单里按歌名不分大小写查找。 */
    public static List<Song> 搜索(String w) {
        List<Song> r = new ArrayList<>();
        // A null or blank query returns an empty list; lowercasing uses Locale.ROOT, so it does
        // not depend on the device language.
        String k = w == null ? "" : w.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return r;
        for (Song s : 歌单) if (s.name.toLowerCase(Locale.ROOT).contains(k)) r.add(s);
        return r;
    }

    public static View 歌曲行(Context c, Song s, int i, boolean 深色, boolean 紧凑) { return 歌曲行(c, s, i, 深色, 紧凑, null); }

    /** 一行歌：序号、封面、歌名/歌手；给了 op 则尾部带收藏、点赞键。正在播放的歌名用主题色。 */
    public static View 歌曲行(Context c, Song s, int i, boolean 深色, boolean 紧凑, 行操作 op) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A compact row is 48dp high, otherwise 60dp; the cover is the row height minus 14dp.
        int h = UI.dp(紧凑 ? 48f : 60f);
        row.setMinimumHeight(h);
        row.setPadding(UI.dp(6f), UI.dp(4f), UI.dp(6f), UI.dp(4f));
        int 主字 = 深色 ? 白字 : 0xFF1C1C1E, 次字 = 深色 ? 0x8CFFFFFF : 0x998E8E93;
        TextView 序 = LyricsActivity.文字(c, String.valueOf(i + 1), 13f, 次字, false);
        序.setGravity(Gravity.CENTER);
        row.addView(序, UI.dp(28f), WRAP_CONTENT);
        int 图 = h - UI.dp(14f);
        ImageView 封 = new ImageView(c);
        封.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(封, 图, 图);
        MusicImages.加载(s.pic, 封, 图, 图, UI.dp(8f));
        LinearLayout 字 = new LinearLayout(c);
        字.setOrientation(LinearLayout.VERTICAL);
        字.setPadding(UI.dp(10f), 0, UI.dp(6f), 0);
        row.addView(字, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // The song counts as playing when its url equals the current song's url.
        boolean 在播 = 当前 != null && 当前.url.equals(s.url);
        字.addView(LyricsActivity.文字(c, s.name, 15f, 在播 ? 主题色 : 主字, true), WRAP_CONTENT, WRAP_CONTENT);
        TextView 手 = LyricsActivity.文字(c, s.artist, 12f, 次字, false);
        手.setPadding(0, UI.dp(4f), 0, 0);
        字.addView(手, WRAP_CONTENT, WRAP_CONTENT);
        if (op != null) {
            // Button colours reflect the state when the row is built; a tap calls op and then
            // MusicFav.通知界面, and the row itself is not recoloured here.
            ImageView 藏 = 图标(c, R.drawable.ic_music_star_ios, MusicFav.是否收藏(s.url) ? 收藏色 : 次字, "收藏");
            row.addView(藏, UI.dp(36f), UI.dp(36f));
            藏.setOnClickListener(v -> { op.切换收藏(s); MusicFav.通知界面(); });
            ImageView 赞 = 图标(c, R.drawable.ic_music_heart, MusicFav.是否点赞(s.url) ? 主题色 : 次字, "点赞");
            row.addView(赞, UI.dp(36f), UI.dp(36f));
            赞.setOnClickListener(v -> { op.切换点赞(s); MusicFav.通知界面(); });
        }
        return row;
    }

    /** 榜单里有（按 url）就播那一首，没有就追加到末尾再播。 */
    public static void 播放或追加(Song s) {
        // A song without a url is ignored, because the url is its identity.
        if (s == null || s.url == null || s.url.isEmpty()) return;
        for (int i = 0; i < 歌单.size(); i++) if (歌单.get(i).url.equals(s.url)) { 播放下标(i); return; }
        // An appended song stays in the list until the next chart load replaces it.
        歌单.add(s);
        播放下标(歌单.size() - 1);
    }

    public static void toast(String msg) {
        // Posted to the UI thread, so this may be called from any thread; failures are swallowed.
        UI.runUi(() -> { try { Toast.makeText(App.get(), msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { } });
    }

    // ---------------- 工具 ----------------

    private static void 打开(Activity a, Class<?> cls) {
        a.startActivity(new Intent(a, cls));
        // Plays the enter animation with no exit animation.
        a.overridePendingTransition(R.anim.music_enter, 0);
    }

    private static int 状态栏(Context c) {
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Uses the system status_bar_height dimension, and 24dp if it is not found.
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : UI.dp(24f);
    }

    private static ImageView 图标(Context c, int res, int color, String desc) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        v.setContentDescription(desc);
        return v;
    }
}
