/*
 * Loads cover images into ImageViews through three tiers: an in-memory LRU of decoded bitmaps,
 * files in an app cache subdirectory named by the URL's MD5 hex, and HTTP download with one retry.
 * Loads run on one of two fixed three-thread pools and post results to the main thread. There, the
 * view's tag is compared with the URL so a view rebound to another URL never receives a late
 * image. Originals are cropped to the requested size and corner radius, and the crops go into a
 * second small LRU keyed by URL, size and radius. A URL that fails is given a timestamp and is
 * retried only after a cooldown.
 */
package yy.pak1314;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 音乐封面专用图片引擎：内存 LRU + 磁盘缓存 + 多线程下载解码。 */
public final class MusicImages {
    /**
     * Static-only holder; never instantiated.
     */
    private MusicImages() {}

    // —— 三级缓存：内存(按可用内存分配) → 磁盘(App 私有缓存目录) → 网络 ——
    private static final LruCache<String, Bitmap> 缓存 = new LruCache<String, Bitmap>(calculateCacheSize()) {
        // Sizes are counted in KB to match the KB capacity from calculateCacheSize; a 500×500
        // ARGB_8888 bitmap is 1,000,000 bytes, so it counts as 976.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
    };
    // 裁剪缓存：按 url+尺寸+圆角 缓存裁剪后的 Bitmap，上限 256 KB。
    private static final LruCache<String, Bitmap> 裁剪缓存 = new LruCache<String, Bitmap>(256) {
        // The same KB accounting applies, so 256 KB holds about 65,536 ARGB_8888 pixels in total,
        // i.e. one 256×256 crop.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
    };
    // 普通加载/预热用此池，低优先级。
    private static final ExecutorService 线程池 = Executors.newFixedThreadPool(3, r -> {
        // Minimum priority so disk reads, downloads and decodes yield to the UI thread.
        Thread t = new Thread(r, "music-image"); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    // 高优先级独立小池：加载优先 走这里，完全独立于上面的普通池。
    private static final ExecutorService 快道 = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "music-image-fast"); t.setPriority(Thread.NORM_PRIORITY); return t;
    });
    /**
     * All view updates and cooldown retries are posted through this main-looper handler.
     */
    private static final Handler 主线程 = new Handler(Looper.getMainLooper());
    // 单链接失败冷却：失败后冷却期内不重复发起下载。
    private static final ConcurrentHashMap<String, Long> 失败时刻 = new ConcurrentHashMap<>();
    /**
     * Used as remaining = 15000 − (now − failure time) in 加载内部.
     */
    private static final long 失败冷却毫秒 = 15_000L;
    // 缓存目录不可用时关闭本次进程内的磁盘缓存，直接走内存+网络。
    private static boolean 磁盘可用 = true;

    private static int calculateCacheSize() {
        long maxMem = Runtime.getRuntime().maxMemory();
        // With a 256 MiB heap: 262,144 KB / 16 = 16,384 KB (16 MiB); small heaps get at least
        // 1,024 KB.
        return Math.max(1024, (int)(maxMem / 1024) / 16); // 取 1/16 最大内存，用 KB 计数
    }

    // —— 磁盘二级缓存：在 App 私有缓存目录下，封面 URL 的 MD5 作文件名 ——
    private static File 缓存目录;
    // 磁盘缓存上限：120MiB 软上限，超限按最旧删到 60MiB。
    private static final long 磁盘缓存上限 = 120L * 1024 * 1024;
    /**
     * Creates the directory lazily on first use and is synchronized so concurrent workers agree on
     * it. Any failure sets 磁盘可用 false for the rest of the process, after which every caller gets
     * null and skips the disk tier.
     */
    private static synchronized File 目录() {
        if (!磁盘可用) return null;
        if (缓存目录 != null) return 缓存目录;
        try {
            Context c = App.get();
            if (c == null) {
                磁盘可用 = false;
                return null;
            }
            File d = new File(c.getCacheDir(), "music_img");
            if (!d.exists() && !d.mkdirs()) {
                // 建目录失败，关掉磁盘缓存。
                磁盘可用 = false;
                return null;
            }
            缓存目录 = d;
            // 只在首次建目录时扫描清理一次。
            线程池.execute(MusicImages::清理磁盘);
            return d;
        } catch (Throwable t) {
            磁盘可用 = false;
            return null;
        }
    }
    /**
     * Returns 32 lowercase hex characters; falls back to the decimal hashCode string if MD5 or
     * UTF-8 is unavailable.
     */
    private static String 文件名(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(b.length * 2);
            // The & 0xF masks drop sign extension, so byte 0xAB (−85) yields 'a' then 'b'.
            for (byte x : b) { sb.append(Character.forDigit((x >> 4) & 0xF, 16)); sb.append(Character.forDigit(x & 0xF, 16)); }
            return sb.toString();
        } catch (Throwable t) { return String.valueOf(url.hashCode()); }
    }
    // 磁盘缓存超限时按最旧删到一半；只在建目录时扫描一次，下载落盘不再触发全量 listFiles。
    private static void 清理磁盘() {
        // Example: 130 MiB on disk exceeds 120 MiB, so target = 130 − 60 = 70 MiB. The oldest
        // files are deleted until at least 70 MiB is gone, which leaves about 60 MiB or less.
        // Leftover .tmp files are counted and deleted like any other file.
        try {
            File d = 目录();
            if (d == null) return;
            File[] fs = d.listFiles();
            if (fs == null || fs.length == 0) return;
            long total = 0;
            for (File f : fs) total += f.length();
            if (total <= 磁盘缓存上限) return;
            // 磁盘读 refreshes mtime on each hit, so oldest-modified here means least recently used.
            Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
            long target = total - 磁盘缓存上限 / 2;
            for (File f : fs) {
                if (target <= 0) break;
                target -= f.length();
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    /** 加载圆角封面 */

    public static void 加载(final String url, final ImageView view, final int w, final int h, final int radius) {
        加载内部(url, view, w, h, radius, false);
    }

    /** 高优先级加载，走独立小线程池 快道，不和普通加载/预热排在同一个队列里。 */
    public static void 加载优先(final String url, final ImageView view, final int w, final int h, final int radius) {
        加载内部(url, view, w, h, radius, true);
    }

    /**
     * Must run on the main thread because it touches the view. The order is: tag the view, try
     * memory, honour the cooldown, then queue disk-or-network work on the chosen pool.
     */
    private static void 加载内部(final String url, final ImageView view, final int w, final int h, final int radius,
                        final boolean fast) {
        if (view == null) return;
        if (url == null || url.isEmpty()) {
            // The tag is reset to null or empty so pending tasks for a previous URL discard
            // themselves.
            view.setTag(url);
            view.setImageResource(R.drawable.ic_music_note);
            view.setColorFilter(0x339D8E93, PorterDuff.Mode.SRC_IN);
            view.setBackground(占位底(radius, w, h));
            return;
        }
        // tag 记录当前 url，异步回来时据此判断 view 是否已被复用。
        view.setTag(url);
        // A memory hit is drawn synchronously with no placeholder background set.
        final Bitmap hit = 缓存.get(url);
        if (hit != null && !hit.isRecycled()) {
            Bitmap round = 圆图(url, w, h, radius);
            // 圆图 returns null if the source was evicted between the two cache reads; the view is
            // then left as it was.
            if (round != null) { view.setColorFilter(null); view.setImageBitmap(round); }
            return;
        }

        view.setBackground(占位底(radius, w, h));
        final Long fail = 失败时刻.get(url);
        if (fail != null) {
            // Example: failed at 10,000 ms and now 14,000 ms gives left = 11,000. The retry runs
            // after 11,050 ms, and the extra 50 ms ensures the cooldown has expired when it
            // reruns.
            long left = 失败冷却毫秒 - (System.currentTimeMillis() - fail);
            if (left > 0) {
                // 冷却中：到期后若 view 仍指向该 url 再试。
                主线程.postDelayed(() -> {
                    if (url.equals(view.getTag())) 加载内部(url, view, w, h, radius, fast);
                }, left + 50L);
                return;
            }
            // The two-argument remove clears the entry only if it still holds this timestamp, so a
            // newer failure recorded meanwhile survives.
            失败时刻.remove(url, fail);
        }
        (fast ? 快道 : 线程池).execute(() -> {
            // 滚动中若该 view 已被复用指向别的 url，丢弃本次任务
            if (!url.equals(view.getTag())) return;
            // Runs on a worker thread: disk first, then network with its retry.
            Bitmap bmp = 磁盘读(url);
            boolean diskHit = bmp != null;
            if (bmp == null) bmp = 下载(url);
            // 磁盘命中的无需再写回磁盘
            final boolean needSave = !diskHit;
            final Bitmap pic = bmp;
            主线程.post(() -> {
                // Rechecked on the main thread because the view may have been rebound during the
                // download. Results for a rebound view are dropped without being cached or
                // recorded as failures.
                if (view.getTag() == null || !url.equals(view.getTag())) return;
                if (pic == null) {
                    失败时刻.put(url, System.currentTimeMillis());
                    view.setImageResource(R.drawable.ic_music_note);
                    view.setColorFilter(0x339D8E93, PorterDuff.Mode.SRC_IN);
                    view.setBackground(占位底(radius, w, h));
                    return;
                }
                失败时刻.remove(url);
                // The source must be in 缓存 before 圆图 runs, because 圆图 reads it from there.
                缓存.put(url, pic);
                if (needSave) 磁盘写(url, pic);
                view.setColorFilter(null);
                Bitmap round = 圆图(url, w, h, radius);
                if (round != null) {
                    view.setImageBitmap(round);
                }
            });
        });
    }

    /** 仅静默预热封面到缓存，不触碰 UI（gone 视图也安全） */
    public static void 预热(final String url) {
        // Does not touch any view.
        if (url == null || url.isEmpty()) return;
        final Bitmap hit = 缓存.get(url);
        if (hit != null && !hit.isRecycled()) return;
        线程池.execute(() -> {
            try {
                // On a disk hit the decoded bitmap is discarded; only the file's mtime is
                // refreshed and memory is not filled.
                if (磁盘读(url) != null) return;
                Bitmap b = 下载(url);
                if (b != null) { 缓存.put(url, b); 磁盘写(url, b); }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Returns null when disk is disabled, or the file is missing, empty or fails to decode.
     */
    private static Bitmap 磁盘读(String url) {
        try {
            File d = 目录(); if (d == null) return null;
            File f = new File(d, 文件名(url));
            if (!f.exists() || f.length() <= 0) return null;
            try (FileInputStream in = new FileInputStream(f)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                // 只有解码成功才刷新 mtime，清理磁盘 按修改时间淘汰。
                if (b != null) { f.setLastModified(System.currentTimeMillis()); return b; }
            }
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * The existence check makes a second write of the same URL a no-op.
     */
    private static void 磁盘写(String url, Bitmap b) {
        try {
            File d = 目录(); if (d == null) return;
            File f = new File(d, 文件名(url));
            // 已存在直接跳过
            if (f.exists()) return;
            // 写临时文件再 rename，避免残留半截文件。
            File tmp = new File(d, 文件名(url) + ".tmp");
            // Stores WEBP at quality 82 regardless of the downloaded format.
            try (FileOutputStream o = new FileOutputStream(tmp)) { b.compress(Bitmap.CompressFormat.WEBP, 82, o); }
            tmp.renameTo(f);
        } catch (Throwable ignored) {}
    }

    // —— 圆图缓存：url+尺寸+圆角 作 key，裁好的图直接缓存复用 ——
    private static Bitmap 圆图(String url, int w, int h, int radius) {
        // Example key: "<url>@96x96@r12". Different sizes or radii of one URL are cached
        // separately.
        String k = url + "@" + w + "x" + h + "@r" + radius;
        Bitmap cached = 裁剪缓存.get(k);
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap src = 缓存.get(url);
        // Returns null when the original is not in memory; crops are never built from disk.
        if (src == null || src.isRecycled()) return null;
        Bitmap round = 裁剪(src, w, h, radius);
        if (round != null) 裁剪缓存.put(k, round);
        return round;
    }

    private static GradientDrawable 占位底(int radius, int w, int h) {
        GradientDrawable g = new GradientDrawable();
        // With w = h = 96, radius 48 or more gives an oval and radius 12 gives a rounded
        // rectangle.
        if (radius > 0 && radius >= Math.min(w, h) / 2) g.setShape(GradientDrawable.OVAL);
        else { g.setShape(GradientDrawable.RECTANGLE); g.setCornerRadius(radius); }
        g.setColor(0xFFF2F2F7); // 浅灰占位色
        return g;
    }

    /** 同步从内存缓存取圆形封面；未命中时在后台下载入缓存并返回 null */
    public static Bitmap 同步取(String url, int w, int h) {
        if (url == null) return null;
        Bitmap hit = 缓存.get(url);
        if (hit != null && !hit.isRecycled()) return 裁剪(hit, w, h, Math.min(w, h) / 2);
        线程池.execute(() -> {
            Bitmap b = 下载(url);
            if (b != null) 缓存.put(url, b);
        });
        return null;
    }

    /** 有限重试：最多下载两次，每次失败后等 400ms。调用方都在图片工作线程里，sleep 不影响 UI。 */
    private static Bitmap 下载(String url) {
        // Two attempts with a 400 ms sleep after each failure, so a total failure costs up to 800
        // ms of sleeping plus timeouts.
        for (int n = 0; n < 2; n++) {
            Bitmap b = 下载一次(url);
            if (b != null) return b;
            try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
        }
        return null;
    }

    /**
     * Buffers the whole body and then decodes it. An empty body, undecodable bytes or any
     * exception yields null, and the connection is always disconnected in finally.
     */
    private static Bitmap 下载一次(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
            // Hosts matched by substring get a Referer for their site; all other URLs are sent
            // without one.
            if (url.contains("music.126.net") || url.contains("music.163.com"))
                c.setRequestProperty("Referer", "https://music.163.com/");
            else if (url.contains("douyin") || url.contains("douyinvod"))
                c.setRequestProperty("Referer", "https://www.douyin.com/");
            try (InputStream is = new BufferedInputStream(c.getInputStream(), 16384)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream(65536);
                byte[] chunk = new byte[16384];
                int n;
                while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                byte[] bytes = buf.toByteArray();
                if (bytes.length <= 0) return null;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Throwable ignored) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** 等比缩放铺满 w×h 后居中裁剪；radius > 0 时裁成圆角。失败时返回原图。 */
    public static Bitmap 裁剪(Bitmap src, int w, int h, int radius) {
        // Example: a 300×200 source into 100×100 gives scale = max(0.333, 0.5) = 0.5, so 150×100
        // is drawn at x = −25, trimming 25 px from each side.
        if (src == null || src.isRecycled()) return null;
        try {
            int sw = src.getWidth(), sh = src.getHeight();
            if (sw > 0 && sh > 0) {
                float scale = Math.max((float) w / sw, (float) h / sh);
                int dw = Math.max(1, Math.round(sw * scale));
                int dh = Math.max(1, Math.round(sh * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(src, dw, dh, true);
                Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                if (radius > 0) {
                    // The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap
                    // only where the mask is opaque.
                    c.drawRoundRect(new RectF(0f, 0f, w, h), radius, radius, p);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                }
                c.drawBitmap(scaled, (w - dw) / 2f, (h - dh) / 2f, p);
                // createScaledBitmap may return src itself when the size already matches, and src
                // must not be recycled.
                if (scaled != src) scaled.recycle();
                return out;
            }
        } catch (Throwable ignored) {}
        // Reached on zero-sized sources or exceptions, such as w or h ≤ 0. The result is then the
        // original, not w×h.
        return src;
    }
}
