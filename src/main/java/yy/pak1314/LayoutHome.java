/*
 * Builds the home screen from the "layout/home" layout, then wires three parts onto views found
 * through Globals: a muted, looping video card, a bottom tab bar, and a ViewPager whose swipe is
 * switched off. The video card shows a poster frame first. 预热视频 extracts that frame on a
 * low-priority thread, caches it as a JPEG in the cache directory and keeps it in sPoster. 挂海报
 * then inserts it behind the TextureView until the first video frame is drawn. Tab taps go through
 * switchTab, which jumps the pager without animation and slides every page's translationX back to
 * zero. Static fields hold one player, one poster view and one animation at a time.
 */
package yy.pak1314;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LayoutHome {
    private LayoutHome() {}

    /**
     * The only player that pause, resume and release act on; it is assigned only after
     * prepareAsync has been issued without throwing.
     */
    private static MediaPlayer sVideo;
    // 视频海报位图：后台抽一帧,缓存到盘和内存
    private static volatile Bitmap sPoster;
    /**
     * True while the poster thread runs, so a 预热视频 call made meanwhile returns at once; volatile
     * because the worker thread clears it.
     */
    private static volatile boolean sPoster准备中;
    /**
     * Poster ImageView added to the video card's parent. 挂海报 adds another only when this is null
     * or detached, and the surface listener hides it on the first rendered frame.
     */
    private static volatile ImageView sPosterView;
    /**
     * 视频保持暂停 is a pause request that lasts until 恢复视频. 视频被暂停 records that playback was held back
     * or paused, so 恢复视频 restarts only a player that was actually stopped.
     */
    private static boolean 视频保持暂停, 视频被暂停;

    // 海报缓存文件名(由视频路径+大小生成,换片自动失效)
    public static String 海报缓存名() {
        try {
            String vp = Assets.luaDir("res/mp4/theme1.mp4");
            File f = new File(vp);
            // A missing or empty video means no poster; every caller treats null as nothing to
            // show.
            if (!f.exists() || f.length() <= 0) return null;
            // The path plus the byte length is hashed with a djb2-style loop (start 5381, multiply
            // by 33, add each char, reduce modulo Integer.MAX_VALUE). A replaced video of a
            // different size gets a different file name, so the old cache entry is simply not
            // found.
            String key = vp + "#" + f.length();
            int h = 5381;
            for (int i = 0; i < key.length(); i++) h = (h * 33 + key.charAt(i)) % Integer.MAX_VALUE;
            return "home_video_" + h + ".jpg";
        } catch (Throwable t) { return null; }
    }
    // 预热:后台线程解码海报(缓存盘就读盘,没抽就抽一次)
    public static void 预热视频() {
        if (sPoster != null || sPoster准备中) return;
        sPoster准备中 = true;
        Thread t = new Thread(LayoutHome::准备海报任务, "home-video-poster");
        // Minimum priority keeps frame extraction and JPEG encoding from competing with
        // first-screen work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    private static void 准备海报任务() {
        Bitmap b = null;
        try {
            String name = 海报缓存名();
            if (name != null) {
                File f = new File(UI.ctx().getCacheDir(), name);
                // A frame is extracted only when the cached JPEG is missing or empty; later runs
                // just decode the file.
                if (!f.exists() || f.length() <= 0) {
                    MediaMetadataRetriever mmr = null;
                    Bitmap frame = null;
                    try {
                        mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(Assets.luaDir("res/mp4/theme1.mp4"));
                        // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start.
                        // Any failure leaves frame null, and nothing is written.
                        frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } catch (Throwable ignored) {
                    } finally { try { if (mmr != null) mmr.release(); } catch (Throwable ignored) {} }
                    if (frame != null) {
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            frame.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.flush();
                        } catch (Throwable ignored) {}
                        // The full-size frame is recycled right after encoding; the in-memory
                        // poster is decoded again from the JPEG.
                        try { frame.recycle(); } catch (Throwable ignored) {}
                    }
                }
                if (f.exists() && f.length() > 0) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // RGB_565 uses half the memory per pixel of ARGB_8888, and a JPEG has no alpha
                    // to lose.
                    o.inPreferredConfig = Bitmap.Config.RGB_565;
                    b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                }
            }
        } catch (Throwable ignored) {}
        // Written even when null, so a failed run ends with sPoster null and the busy flag
        // cleared, letting a later 预热视频 try again.
        sPoster = b;
        sPoster准备中 = false;
        // 海报解好后，主线程补挂
        try { UI.runUi(() -> 挂海报(Globals.get("homeCardVideo"), 0)); } catch (Throwable ignored) {}
    }
    /**
     * Synchronous disk fallback, used by 挂海报 after its retries run out. It decodes at the default
     * config and does not store the result in sPoster.
     */
    private static Bitmap 读视频海报() {
        try {
            String name = 海报缓存名();
            if (name == null) return null;
            File f = new File(UI.ctx().getCacheDir(), name);
            return (f.exists() && f.length() > 0) ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * The layout must be built first because the wire steps look up its views through Globals.
     * Each failing step is rethrown with a label naming it; only a closeEdge failure is ignored. A
     * null layout becomes an empty FrameLayout, so a view is always returned.
     */
    public static View build() {
        View root = null;
        try { root = Aly.buildLayout("layout/home"); }
        catch (Throwable t) { throw new RuntimeException("【home.aly 布局解析】" + t, t); }
        if (root == null) root = new FrameLayout(UI.ctx());
        try { wireVideo(); }
        catch (Throwable t) { throw new RuntimeException("【首页卡片视频】" + t, t); }
        try { wireBottomTabs(); }
        catch (Throwable t) { throw new RuntimeException("【液态玻璃底栏】" + t, t); }
        try { wirePager(); }
        catch (Throwable t) { throw new RuntimeException("【ViewPager】" + t, t); }
        try { closeEdge(root); } catch (Throwable ignored) {}
        return root;
    }

    private static void wireVideo() {
        final TextureView vv = Globals.get("homeCardVideo");
        if (vv == null) return;
        // A new build gets its own poster view and player; the previous build's are let go.
        releaseVideo(); sPosterView = null;
        // The poster is attached now if it is ready. Playback is posted to run later on the view's
        // message queue, after the current work.
        挂海报(vv, 0);
        vv.post(() -> playLocal(vv));
    }
    // 主线程挂海报ImageView(已挂直接跳过)
    private static void 挂海报(TextureView vv, int retry) {
        if (vv == null) return;
        Bitmap bm = sPoster;
        // While the background decode is unfinished, the call re-posts itself every 100 ms.
        // Retries 0 to 11 post again; retry 12 reads the cache file directly and returns if that
        // is also null.
        if (bm == null) {
            // 海报还在解：等异步回来补挂（最多12次≈1.2s）
            if (retry < 12) vv.postDelayed(() -> 挂海报(vv, retry + 1), 100);
            else bm = 读视频海报();
            if (bm == null) return;
        }
        try {
            // Skips when a poster view is already attached, so the worker's main-thread callback
            // and pending retries cannot add a second one.
            if (sPosterView == null || sPosterView.getParent() == null) {
                ViewGroup p = (vv.getParent() instanceof ViewGroup) ? (ViewGroup) vv.getParent() : null;
                // A TextureView not yet inside a ViewGroup also retries until retry 12, then gives
                // up.
                if (p == null) {
                    // 父还没就绪，延迟补挂（最多12次≈1.2s）
                    if (retry < 12) vv.postDelayed(() -> 挂海报(vv, retry + 1), 100);
                    return;
                }
                ImageView iv = new ImageView(UI.ctx());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(bm);
                // Index 0 puts the poster beneath every sibling; bringChildToFront keeps the video
                // above it, so the poster shows only where the video has not drawn.
                p.addView(iv, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                p.bringChildToFront(vv);
                sPosterView = iv;
            }
        } catch (Throwable ignored) {}
    }
    private static void playLocal(TextureView vv) {
        String path = Assets.luaDir("res/mp4/theme1.mp4");
        File f = new File(path);
        // Without the file no player is created, so sVideo stays null and pause and resume do
        // nothing.
        if (!f.exists() || f.length() <= 0) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            // 等比缩放并裁剪填满，不拉伸
            try { mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); } catch (Throwable ignored) {}
            // Attaches the current surface and starts, unless a pause was requested meanwhile. In
            // that case it sets 视频被暂停 so 恢复视频 will start it. A null surface here leaves starting
            // to onSurfaceTextureAvailable.
            mp.setOnPreparedListener(m -> {
                SurfaceTexture st = vv.getSurfaceTexture();
                if (st != null) {
                    try {
                        m.setSurface(new Surface(st));
                        if (视频保持暂停) { 视频被暂停 = true; return; }
                        m.start();
                    } catch (Throwable ignored) {}
                }
            });
            // Returning true marks every error as handled, so the player does not go on to call a
            // completion listener.
            mp.setOnErrorListener((m, what, extra) -> true);
            mp.setDataSource(path);
            SurfaceTexture st0 = vv.getSurfaceTexture();
            // A surface that already exists is attached before preparing; otherwise the listener
            // below supplies one when it appears.
            if (st0 != null) { try { mp.setSurface(new Surface(st0)); } catch (Throwable ignored) {} }
            vv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    try {
                        mp.setSurface(new Surface(st));
                        // Starts only when not already playing, and follows the same pause rule as
                        // the prepared callback.
                        if (!mp.isPlaying()) {
                            if (视频保持暂停) { 视频被暂停 = true; return; }
                            mp.start();
                        }
                    } catch (Throwable ignored) {}
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                // Returning true lets the TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                // 有帧渲染上屏后隐藏封面
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
                    // Runs on every frame, but after the first one the visibility check skips it,
                    // so the poster is hidden once.
                    ImageView pv = sPosterView;
                    if (pv != null && pv.getVisibility() == View.VISIBLE) pv.setVisibility(View.GONE);
                }
            });
            mp.prepareAsync();
            // Because wireVideo released the old player first, a throw above leaves sVideo null
            // and releases the local player.
            sVideo = mp;
        } catch (Throwable t) { mp.release(); }
    }

    /** 暂停首页视频,并保持暂停直到恢复 */
    public static void 暂停视频() {
        // The flag is set first, so a player still preparing will not start when its callbacks
        // fire.
        视频保持暂停 = true;
        try { if (sVideo != null && sVideo.isPlaying()) { sVideo.pause(); 视频被暂停 = true; } } catch (Throwable t) {}
    }
    public static void 恢复视频() {
        视频保持暂停 = false;
        // Clearing 视频被暂停 before start makes a repeated resume do nothing.
        try { if (sVideo != null && 视频被暂停) { 视频被暂停 = false; sVideo.start(); } } catch (Throwable t) {}
    }
    public static void releaseVideo() {
        if (sVideo != null) {
            // Each call's failure is swallowed separately, so release still runs after a failed
            // stop, and sVideo is cleared either way.
            try { sVideo.stop(); } catch (Throwable t) {}
            try { sVideo.release(); } catch (Throwable t) {}
            sVideo = null;
        }
    }

    /**
     * Replaces the template bar registered as "底栏" with the liquid-glass bar at the same child
     * index, keeping the old width and height. If that bar cannot be created, the template bar
     * stays and gets click handlers instead.
     */
    private static void wireBottomTabs() {
        View 旧底栏View = Globals.view("底栏");
        if (旧底栏View == null) return;
        ViewGroup 父 = (ViewGroup) 旧底栏View.getParent();
        if (父 == null) return;
        int 位置 = 父.indexOfChild(旧底栏View);
        ViewGroup.LayoutParams 原参 = 旧底栏View.getLayoutParams();
        List<Map<String, Object>> tabs = new ArrayList<>();
        tabs.add(tab("首页",      "res/drawable/home.png"));
        tabs.add(tab("权限",      "res/drawable/qx.png"));
        tabs.add(tab("文件",      "res/drawable/menu_func.png"));
        tabs.add(tab("设置",      "res/drawable/settings.png"));
        // Taps look up "pager" when they happen, so the pager need not exist while this runs.
        View tabs视图 = LiquidTabs.create(UI.ctx(), tabs, (v, 下标) -> {
            ViewPager pager = Globals.get("pager");
            if (pager != null) { switchTab(pager, 下标); }
        });
        if (tabs视图 == null) { 接模板底栏(旧底栏View); return; }   // 失败留原模板底栏
        父.removeView(旧底栏View);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
            原参 != null ? 原参.width : ViewGroup.LayoutParams.MATCH_PARENT,
            原参 != null ? 原参.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        // The new bar is laid out with FrameLayout params: bottom-centre gravity and a 14 dp
        // bottom margin.
        flp.gravity = android.view.Gravity.BOTTOM|android.view.Gravity.CENTER_HORIZONTAL;
        flp.bottomMargin = UI.dp(14f);
        父.addView(tabs视图, 位置, flp);
        // Re-registering under "底栏" is what lets syncTabs find the new bar.
        Globals.put("底栏", tabs视图);
        // 同步:ViewPager切页时切底栏选中(预热中不同步)
        ViewPager pagerSync = Globals.get("pager");
        if (pagerSync != null) {
            pagerSync.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageSelected(int pos) { if (!HomeActivity.预热中) syncTabs(pos); }
                @Override public void onPageScrolled(int a, float b, int c) {}
                // 切页落定(idle)后延 60ms 重新关闭边缘效果
                @Override public void onPageScrollStateChanged(int s) {
                    if (s == ViewPager.SCROLL_STATE_IDLE) {
                        // Runs closeEdge on "mainui" 60 ms after the pager settles.
                        UI.task(60L, () -> { View r = Globals.view("mainui"); if (r != null) closeEdge(r); });
                    }
                }
            });
        }
    }
    /** 模板底栏：第 i 个子项切到第 i 页，选中项不透明、其余半透明。 */
    private static void 接模板底栏(View 底栏) {
        // A bar that is not a ViewGroup gets no handlers.
        if (!(底栏 instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) 底栏;
        for (int i = 0; i < g.getChildCount(); i++) {
            final int 下标 = i;
            g.getChildAt(i).setOnClickListener(v -> {
                ViewPager pager = Globals.get("pager");
                if (pager != null) switchTab(pager, 下标);
                // Example: with four children and a tap on the third, the alphas become 0.4, 0.4,
                // 1 and 0.4.
                for (int k = 0; k < g.getChildCount(); k++) g.getChildAt(k).setAlpha(k == 下标 ? 1f : 0.4f);
            });
        }
    }
    private static void syncTabs(int pos) {
        View 底 = Globals.view("底栏");
        if (底 == null) return;
        try {
            // setSelectedIndex is looked up once, from the class of the first "底栏" view seen, and
            // cached in 底栏选中方法. A view without that method makes the lookup throw on every call,
            // and nothing happens.
            Method m = 底栏选中方法;
            if (m == null) {
                m = 底.getClass().getMethod("setSelectedIndex", int.class, boolean.class);
                底栏选中方法 = m;
            }
            m.invoke(底, pos, true);
        } catch (Throwable t) {}
    }
    private static Method 底栏选中方法;
    /**
     * Builds one tab in the map shape that LiquidTabs.create takes: text, an absolute icon path
     * and icon size 24.
     */
    private static Map<String, Object> tab(String text, String png) {
        Map<String, Object> t = new HashMap<>();
        t.put("text", text);
        // PNG 路径转为绝对路径
        t.put("png",  Assets.luaDir(png));
        t.put("iconSize", 24);
        return t;
    }

    /** 从 PagerAdapter 反射拿内部 views 列表 — 用于横移动画逐项 setTranslationX */
    private static List<View> adapterViews(ViewPager pager) {
        try {
            PagerAdapter ad = pager.getAdapter();
            if (ad == null) return null;
            // Reads a field named "views" declared on the adapter's own class. If it is absent or
            // not a List, null is returned and switchTab falls back to a plain setCurrentItem.
            Field f = ad.getClass().getDeclaredField("views");
            f.setAccessible(true);
            Object o = f.get(ad);
            if (o instanceof List) return (List<View>) o;
        } catch (Throwable ignored) {}
        return null;
    }

    // 动画实现：pager 立即切到目标页，再对各页的 translationX 用 ValueAnimator 逐帧 tween 回 0，
    // 形成横向滑动的补间。
    private static ValueAnimator 当前动画;
    private static boolean 动画中;
    private static void switchTab(ViewPager pager, final int 目标) {
        final int 旧 = pager.getCurrentItem();
        // A tap on the current page returns, unless an animation is running; then the slide
        // restarts from the captured offset and tweens to 0.
        if (旧 == 目标 && !动画中) return;
        final List<View> views = adapterViews(pager);
        if (views == null || 旧 < 0 || 旧 >= views.size() || 目标 < 0 || 目标 >= views.size()) {
            pager.setCurrentItem(目标);
            return;
        }
        final int w = pager.getWidth();
        // With zero width, for example before the first layout, there is no distance to animate,
        // so it jumps directly.
        if (w <= 0) { pager.setCurrentItem(目标, false); return; }

        // 上一动画未结束：捕获其当前值作为新动画起点 → 快速切换无缝衔接
        final float 起点X;
        if (动画中) {
            float 捕获 = 0f;
            try {
                if (当前动画 != null) {
                    // The running animator's current value becomes the new start, and cancel
                    // leaves the pages at that offset.
                    捕获 = (Float) 当前动画.getAnimatedValue();
                    try { 当前动画.cancel(); 当前动画 = null; } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            动画中 = false;
            起点X = 捕获;
        } else {
            起点X = 0f;
        }

        // 先无动画切到目标页
        pager.setCurrentItem(目标, false);
        // 强制同步 measure+layout 一趟，让各页立即拿到目标位 frame，之后再设置 translationX。
        try {
            // A forced measure and layout at the current size places the target page now. The
            // translations set next then apply to final positions instead of being undone by a
            // later layout pass.
            pager.forceLayout();
            pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                          View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
            pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        } catch (Throwable ignored) {}

        // diff = 目标-旧；起点 = 捕获 + diff*w → 先摆到目标页外侧，再 tween 到 0。
        final int diff = 目标 - 旧;
        // Example: width 1080, page 0 to 2 with no animation running gives 0 + 2 × 1080 = 2160;
        // page 3 to 1 with a captured 300 gives 300 − 2160 = −1860.
        final float 起始偏移 = 起点X + (float) diff * w;

        // Every page gets the same offset, so the pages move together as one strip.
        for (View v : views) v.setTranslationX(起始偏移);

        动画中 = true;

        当前动画 = ValueAnimator.ofFloat(起始偏移, 0f);
        // 时长随跳页数 ×60ms 递增，底线 320ms
        当前动画.setDuration(320L + (long) Math.abs(diff) * 60L);
        当前动画.setInterpolator(new AccelerateDecelerateInterpolator());
        当前动画.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ox = (Float) animation.getAnimatedValue();
                for (View v : views) v.setTranslationX(ox);
            }
        });
        当前动画.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                动画中 = false;
                当前动画 = null;
            }
            @Override public void onAnimationCancel(Animator animation) {
                // 被下一次切换 cancel：保持最后一帧位置（=下一动画锚点）
                动画中 = false;
                当前动画 = null;
            }
        });
        当前动画.start();
    }

    private static void wirePager() {
        ViewPager pager = Globals.get("pager");
        if (pager == null) return;
        disableSwipe(pager);
        // A limit of 3 with four tabs keeps every other page alive from any page.
        try { pager.setOffscreenPageLimit(3); } catch (Throwable t) {}
    }
    /** 把 ViewPager 的 touchslop、速度与距离阈值反射设为极大值，使手势拖动无法被识别 = 滑动切页失效。 */
    public static void disableSwipe(ViewPager p) {
        try {
            Class<?> c = p.getClass();
            String[] names = {"mTouchSlop","mMinimumVelocity","mMaximumVelocity","mFlingDistance","mCloseEnough"};
            for (String n : names) {
                try {
                    // A field name this class does not declare is skipped on its own, without
                    // stopping the loop.
                    Field f = c.getDeclaredField(n);
                    f.setAccessible(true);
                    // 字段可能是 int 或 float，两种都尝试写入
                    try { f.setInt(p, Integer.MAX_VALUE); } catch (Throwable ignored) {}
                    // setInt works on int fields and, by widening, on float ones. setFloat then
                    // overwrites float fields with Float.MAX_VALUE and throws on int fields, which
                    // is caught.
                    f.setFloat(p, Float.MAX_VALUE);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }
    /** 递归遍历视图树，对类名含 ScrollView 的视图关闭越界效果(OVER_SCROLL_NEVER)与横竖渐隐边缘。 */
    public static void closeEdge(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        // Matching on the class name covers ScrollView, HorizontalScrollView and any other class
        // whose name contains it.
        if (cls.contains("ScrollView")) {
            try { v.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable ignored) {}
            v.setVerticalFadingEdgeEnabled(false); v.setHorizontalFadingEdgeEnabled(false);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recurses through all descendants, so nested scroll views deep in the tree are
            // reached.
            for (int i = 0; i < g.getChildCount(); i++) closeEdge(g.getChildAt(i));
        }
    }
}
