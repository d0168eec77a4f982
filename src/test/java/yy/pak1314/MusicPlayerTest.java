/*
 * Exercises the music feature through its real activities, service and caches under Robolectric,
 * against a MusicServer serving a chart of 首数 songs. setUp points the chart_url preference at that
 * server, clears the caches' static folder fields and makes the shadow media player log every data
 * source it prepares. tearDown stops playback and returns the loop mode to 0, because
 * MusicPlayer's state is static and carries over between tests. Small helpers poll or advance the
 * main looper, find and tap views by text or description, and read or set private fields by
 * reflection.
 */
package yy.pak1314;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The music pages and services through the real classes, against the stand-in server in stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /** One server for the whole run: the player keeps its loaded chart for the life of the process. */
    private static MusicServer server;
    /**
     * Chart size, used both for load checks and for wrap-around index arithmetic.
     */
    private static final int 首数 = 122;
    /**
     * Every data source handed to the shadow player, in order, so a test can check what was
     * prepared last.
     */
    private final List<DataSource> 放过 = new ArrayList<>();
    private Application app;

    @Before public void setUp() throws Exception {
        if (server == null) server = new MusicServer(0, 首数);
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before anything in the test reads it.
        app.getSharedPreferences("yy_music", 0).edit().putString("chart_url", server.chartUrl()).commit();
        // Each test has a fresh app data folder; the caches keep their folder for a process's life.
        for (Class<?> c : new Class<?>[]{MusicCache.class, MusicImages.class})
            for (Field f : c.getDeclaredFields())
                if (f.getType() == File.class) { f.setAccessible(true); f.set(null, null); }
        // Each source is logged into 放过 and then reported as a track lasting MusicServer.秒数 times
        // 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { 放过.add(ds); return new ShadowMediaPlayer.MediaInfo(MusicServer.秒数 * 1000, 0); });
    }

    @After public void tearDown() {
        MusicPlayer.全部停止();
        // From mode 1, the only other mode these tests set, one toggle returns to 0, as the lyrics
        // test shows.
        if (MusicPlayer.循环模式() != 0) MusicPlayer.切换循环模式();
    }

    /**
     * Polls every 20 ms for up to 15 s, running queued main-looper work between checks so posted
     * callbacks can make the condition true; the test fails on timeout.
     */
    private static void 等(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due, so a song can reach its
     * end without waiting in real time.
     */
    private static void 走(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Content descriptions are searched first, since icon buttons carry their label there, then
     * visible text. Both searches match a case-insensitive substring, and the first hit is
     * returned.
     */
    private static View 找(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        View d = a.getWindow().getDecorView();
        d.findViewsWithText(out, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (out.isEmpty()) d.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, out.isEmpty());
        return out.get(0);
    }

    /**
     * Searches visible text only.
     */
    private static boolean 有字(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    /**
     * performClick returns true only when a click listener ran; the looper then runs whatever the
     * click posted.
     */
    private static void 点(View v) { assertTrue(v.performClick()); ShadowLooper.idleMainLooper(); }

    /** Taps the song row that shows this name. */
    private static void 点行(Activity a, String name) { 点((View) 找(a, name).getParent().getParent()); }

    /** Opens the player page and waits until the chart has loaded and a song is current. */
    private Activity 播放页() throws Exception {
        // setup takes the activity through create, start and resume.
        Activity a = Robolectric.buildActivity(MusicActivity.class).setup().get();
        // Both conditions hold only once the chart has finished loading.
        等(() -> MusicPlayer.当前歌曲() != null && MusicPlayer.歌单快照().size() == 首数);
        return a;
    }

    private void 开播() throws Exception {
        // Opens the player page only when no song is current yet, then toggles playback and waits
        // for it to start.
        if (MusicPlayer.当前歌曲() == null) 播放页();
        MusicPlayer.切换();
        等(MusicPlayer::是否播放中);
    }

    @Test public void homeRowOpensThePlayer() throws Exception {
        // Assets' ready flag lives as long as the process: wait for this test's own copy.
        等(() -> new File(app.getFilesDir(), ".assets_ver").exists());
        Activity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        等(() -> 有字(h, "听歌"));
        // The tappable row is the parent of the text view.
        点((View) 找(h, "听歌").getParent());
        assertEquals(MusicActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        // The player page must open with its own enter animation.
        assertEquals(R.anim.music_enter, shadowOf(h).getPendingTransitionEnterAnimationResourceId());
    }

    @Test public void playerPageButtonsDriveThePlayer() throws Exception {
        // Play tapped while the chart fails to load: the good load after it starts nothing by itself.
        ((List<?>) 私有字段(MusicPlayer.class, "歌单")).clear(); 置("当前", null); 置("问过通知", false);
        // A path the server does not serve, so the chart load fails.
        app.getSharedPreferences("yy_music", 0).edit().putString("chart_url", server.chartUrl().replace("chart", "gone")).commit();
        MusicPlayer.切换();
        等(() -> "榜单加载失败".equals(ShadowToast.getTextOfLatestToast()));
        app.getSharedPreferences("yy_music", 0).edit().putString("chart_url", server.chartUrl()).commit();
        // An older page is opened and paused before the new page, then destroyed after it.
        ActivityController<MusicActivity> 旧 = Robolectric.buildActivity(MusicActivity.class).setup().pause();
        Activity a = 播放页();
        旧.stop().destroy();                                 // the older page closes after the new one opened
        assertFalse(MusicPlayer.是否播放中());
        List<MusicPlayer.Song> all = MusicPlayer.歌单快照();
        MusicPlayer.Song first = MusicPlayer.当前歌曲();
        // Index of the current song, used for the wrap-around checks below.
        int i = all.indexOf(first);
        assertTrue(有字(a, first.name));
        点(找(a, "播放"));
        // The first play tap asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        等(MusicPlayer::是否播放中);
        assertEquals("暂停", 找(a, "暂停").getContentDescription());
        assertSame(first, MusicPlayer.当前歌曲());
        TonearmView arm = 私有字段(MusicPlayer.class, "页唱臂");
        assertEquals(54f, (float) 字段(arm, "target"), 0f);              // dropped onto the disc
        点(找(a, "下一首"));
        // (i + 1) % 首数 covers the wrap from the last song back to index 0.
        等(() -> MusicPlayer.是否播放中() && MusicPlayer.当前歌曲() == all.get((i + 1) % 首数));
        assertTrue(有字(a, MusicPlayer.当前歌曲().name));
        点(找(a, "上一首"));
        // From i + 1, two taps land on i - 1, wrapping below 0; for example, i = 0 gives 0 - 1 +
        // 122 = 121.
        点(找(a, "上一首"));
        assertSame(all.get((i - 1 + 首数) % 首数), MusicPlayer.当前歌曲());
        等(MusicPlayer::是否播放中);
        点(找(a, "暂停"));
        assertFalse(MusicPlayer.是否播放中());
        assertEquals(-36f, (float) 字段(arm, "target"), 0f);             // lifted
        点(找(a, "循环模式"));
        // One tap moves the loop mode from 0 to 1.
        assertEquals(1, MusicPlayer.循环模式());
        点(找(a, "点赞"));
        点(找(a, "收藏"));
        String url = MusicPlayer.当前歌曲().url;
        assertTrue(MusicFav.是否点赞(url) && MusicFav.是否收藏(url));
        点(找(a, "歌词"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the page
        // that was just opened.
        assertEquals(LyricsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        点(找(a, "搜索"));
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        点(找(a, "我的"));
        assertEquals(MineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void notificationButtonsAndSwipeAway() throws Exception {
        开播();
        // Starting playback sent a refresh intent to MusicService, and the service is built from
        // that same intent.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.动作_刷新, refresh.getAction());
        // The second argument is the start id, which the test counts up for each delivered
        // command.
        ServiceController<MusicService> sc = Robolectric.buildService(MusicService.class, refresh).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(MusicPlayer.当前歌曲().name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        MusicPlayer.Song before = MusicPlayer.当前歌曲();
        // Each notification button's PendingIntent is unwrapped to its saved intent and delivered
        // to the same service instance, as a tap would do.
        sc.withIntent(shadowOf(n.actions[2].actionIntent).getSavedIntent()).startCommand(0, 2);   // 下一首
        assertSame(MusicPlayer.歌单快照().get(MusicPlayer.歌单快照().indexOf(before) + 1), MusicPlayer.当前歌曲());
        // The notification is re-read because it is rebuilt with the new title.
        n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(MusicPlayer.当前歌曲().name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);   // 上一首
        assertSame(before, MusicPlayer.当前歌曲());
        等(MusicPlayer::是否播放中);
        sc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 4);   // 暂停
        assertFalse(MusicPlayer.是否播放中());
        // The middle action's label changes once playback is paused.
        assertEquals("播放", shadowOf(sc.get()).getLastForegroundNotification().actions[1].title.toString());
        sc.withIntent(shadowOf(n.deleteIntent).getSavedIntent()).startCommand(0, 5);              // 划掉
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        // After the swipe the service stops itself and the player reports a total duration of
        // zero.
        assertEquals(0, MusicPlayer.总时长());
    }

    @Test public void lyricsFollowSeekAndLoop() throws Exception {
        开播();
        MusicPlayer.Song s = MusicPlayer.当前歌曲();
        ActivityController<LyricsActivity> c = Robolectric.buildActivity(LyricsActivity.class).setup();
        LyricsActivity a = c.get();
        // The lyrics arrive asynchronously, so the test waits for them.
        等(() -> MusicPlayer.当前歌词() != null);
        List<LyricView.LyricLine> l = MusicPlayer.当前歌词();
        // Repeated calls return the same list instance.
        assertSame(l, MusicPlayer.当前歌词());
        // Metadata tags are skipped; the two-tag chorus line appears twice, in time order.
        long[] t = new long[l.size()];
        for (int i = 0; i < t.length; i++) t[i] = l.get(i).时间ms;
        assertEquals("[0, 1500, 3000, 4500, 5200]", java.util.Arrays.toString(t));
        LyricView v = 字段(a, "歌词视图");
        MusicPlayer.切换();                                   // paused, so positions stay put
        MusicPlayer.跳转到(3100);
        走(100);
        // At 3100 ms the current line is the last one starting at or before it: the 3000 ms line,
        // index 2.
        assertEquals(2, (int) 字段(v, "当前行"));
        // A tapped line seeks to its time.
        float 行高 = 字段(v, "行高");
        long now = SystemClock.uptimeMillis();
        // A tap 3.5 line heights down falls on line index 3, whose time is 4500 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 行高 * 3.5f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(4500, MusicPlayer.播放位置());
        // The slider seeks to the fraction where it is let go.
        MusicSlider sl = 字段(a, "进度条");
        sl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sl.getWidth() / 4f, 5, 0));
        sl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sl.getWidth() / 4f, 5, 0));
        ShadowLooper.idleMainLooper();
        // Letting go at a quarter of the width is expected to land near 1500 ms, with 200 ms of
        // slack.
        assertEquals(1500, MusicPlayer.播放位置(), 200);
        // Resumes playback, since the loop checks need time to pass while playing.
        MusicPlayer.切换();
        // Loop mode 1 replays the same song at its end; like and star mark it.
        点(字段(a, "循环键"));
        assertEquals(1, MusicPlayer.循环模式());
        // One full track length of looper time reaches the song's end.
        走(MusicServer.秒数 * 1000);
        assertSame(s, MusicPlayer.当前歌曲());
        assertTrue(MusicPlayer.是否播放中());
        点(找(a, "点赞"));
        点(找(a, "收藏"));
        assertTrue(MusicFav.是否点赞(s.url) && MusicFav.是否收藏(s.url));
        // Back in list mode, the end of the song moves on to the next.
        点(字段(a, "循环键"));
        // The extra 100 ms carries the clock past the end so the completion is handled.
        走(MusicServer.秒数 * 1000 + 100);
        assertSame(MusicPlayer.歌单快照().get(MusicPlayer.歌单快照().indexOf(s) + 1), MusicPlayer.当前歌曲());
    }

    @Test public void searchHistoryClearLoadMoreAndPlay() throws Exception {
        播放页();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Setting the shared search box's text shows results with no extra idling. "BLUE" finds
        // "Blue Sky", so matching ignores case.
        CapsuleHeader.搜索框.setText("BLUE");
        assertTrue(有字(a, "找到 2 首"));
        点行(a, "Blue Sky");
        assertEquals("Blue Sky", MusicPlayer.当前歌曲().name);
        // Picking a result plays it and finishes the search page.
        assertTrue(a.isFinishing());
        等(MusicPlayer::是否播放中);

        a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A fresh page offers the earlier query as a tappable history entry.
        点(找(a, "BLUE"));                                  // history chip
        assertTrue(有字(a, "找到 2 首"));
        CapsuleHeader.搜索框.setText("练习曲");
        assertTrue(有字(a, "还有 14 首"));
        // Only part of the 练习曲 results is shown at first, with a count of those remaining; No.122
        // is not yet listed.
        assertFalse(有字(a, "练习曲 No.122"));
        点(找(a, "加载更多"));
        assertTrue(有字(a, "练习曲 No.122"));
        // The load-more button disappears once every result is shown.
        assertFalse(有字(a, "加载更多"));
        CapsuleHeader.搜索框.setText("");
        点(找(a, "清空"));
        // With an empty box, clearing removes the history section.
        assertFalse(有字(a, "搜索历史"));
    }

    @Test public void minePageListsAndCards() throws Exception {
        播放页();
        List<MusicPlayer.Song> all = MusicPlayer.歌单快照();
        // One starred song and one liked song are set before the page is built, so both counts
        // read 1.
        MusicFav.切换收藏(all.get(3));
        MusicFav.切换点赞(all.get(4));
        Activity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertTrue(有字(a, "收藏 1 首 · 点赞 1 首"));
        assertTrue(有字(a, all.get(3).name) && 有字(a, all.get(4).name));
        assertTrue(有字(a, "热歌榜 · 速览"));
        assertTrue(有字(a, 首数 + " 首"));                   // chart size in the stats card
        // Starring a song from the chart card rebuilds the page with the new count.
        ArrayList<View> stars = new ArrayList<>();
        // Star buttons are found by content description, and the last match is the one tapped.
        a.getWindow().getDecorView().findViewsWithText(stars, "收藏", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        点(stars.get(stars.size() - 1));
        assertTrue(有字(a, "收藏 2 首"));
        // A tapped row plays that song.
        点行(a, all.get(4).name);
        assertSame(all.get(4), MusicPlayer.当前歌曲());
    }

    @Test public void playsTheCachedFileOnceDownloaded() throws Exception {
        开播();
        MusicPlayer.Song s = MusicPlayer.当前歌曲();
        // The first play prepares the remote URL directly.
        assertEquals(DataSource.toDataSource(s.url), 放过.get(放过.size() - 1));
        // Waits for the background download to finish.
        等(() -> MusicCache.本地(s.url) != null);
        MusicPlayer.下一首();
        // Going to the next song and back reloads this song, now from the local file.
        MusicPlayer.上一首();
        assertEquals(DataSource.toDataSource(MusicCache.本地(s.url).getAbsolutePath()), 放过.get(放过.size() - 1));
        // The file must be longer than 16044 bytes.
        assertTrue(MusicCache.本地(s.url).length() > 44 + 8000 * 2);
    }

    /**
     * True when the folder holds a .part file of exactly len bytes; the cache test uses this to
     * see how far each held download has written.
     */
    private static boolean 有部分(File dir, long len) {
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".part") && f.length() == len) return true;
        return false;
    }

    /** A server the test paces: /big is past the 60MB cap; the two answers of /slow are held. */
    @Test public void audioCacheSkipsSongsPastTheCapAndKeepsTwoDownloadsOfOneSongApart() throws Exception {
        byte[] block = new byte[64 * 1024];
        // Bytes run 1..251 and repeat, with no zeros, so misplaced data changes the comparison.
        for (int i = 0; i < block.length; i++) block[i] = (byte) (i % 251 + 1);
        // Each latch holds back the rest of one /slow response.
        CountDownLatch 放一 = new CountDownLatch(1), 放二 = new CountDownLatch(1);
        AtomicInteger 次 = new AtomicInteger();
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hs.setExecutor(Executors.newCachedThreadPool());
        hs.createContext("/big", ex -> {
            // Length 0 selects chunked encoding, so the total is not known up front; 980 blocks
            // come to 980 × 65536 = 64,225,280 bytes.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream o = ex.getResponseBody()) { for (int i = 0; i < 980; i++) o.write(block); }
        });
        hs.createContext("/slow", ex -> {
            boolean first = 次.getAndIncrement() == 0;
            // The first request sends 40000 bytes before pausing and the second sends 10000, so
            // each partial file can be told apart by its size.
            int head = first ? 40000 : 10000;
            // The declared length is two blocks, 131072 bytes.
            ex.sendResponseHeaders(200, block.length * 2L);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(block, 0, head);
                o.flush();
                (first ? 放一 : 放二).await();
                o.write(block, head, block.length - head);
                o.write(block);
            } catch (InterruptedException e) { throw new java.io.IOException(e); }
        });
        hs.start();
        try {
            String base = "http://127.0.0.1:" + hs.getAddress().getPort();
            // A song past the cap is not kept: the download returns null and nothing is cached.
            assertNull(MusicCache.下载(base + "/big"));
            assertNull(MusicCache.本地(base + "/big"));

            byte[] whole = new byte[block.length * 2];
            System.arraycopy(block, 0, whole, 0, block.length);
            System.arraycopy(block, 0, whole, block.length, block.length);
            File dir = new File(app.getCacheDir(), "music_audio");
            // Two threads, so both downloads of the same URL run at once.
            ExecutorService two = Executors.newFixedThreadPool(2);
            Future<File> a = two.submit(() -> MusicCache.下载(base + "/slow"));
            等(() -> 有部分(dir, 40000));
            Future<File> b = two.submit(() -> MusicCache.下载(base + "/slow"));
            // The second download starts only after the first has written its 40000 bytes, so both
            // partial files exist together.
            等(() -> 有部分(dir, 10000));
            放一.countDown();
            // Released one at a time, each finished file must hold the full 131072 bytes, with
            // neither download's partial file overwriting the other's.
            assertArrayEquals(whole, Files.readAllBytes(a.get(15, TimeUnit.SECONDS).toPath()));
            放二.countDown();
            assertArrayEquals(whole, Files.readAllBytes(b.get(15, TimeUnit.SECONDS).toPath()));
        } finally {
            hs.stop(0);
        }
    }

    private static void 置(String name, Object v) throws Exception {
        // Sets a private static field of MusicPlayer.
        Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * The lookup uses the object's runtime class only, so fields declared in a superclass are not
     * found.
     */
    private static <T> T 字段(Object o, String name) throws Exception { return 私有字段(o.getClass(), name, o); }

    /** A private field's value: a static one, or o[0]'s. */
    @SuppressWarnings("unchecked")
    static <T> T 私有字段(Class<?> c, String name, Object... o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // With no object given, get(null) reads a static field.
        return (T) f.get(o.length > 0 ? o[0] : null);
    }
}
