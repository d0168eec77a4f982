/*
 * Decodes image files into Bitmaps downsampled by power-of-two factors, with a 12 MB LRU cache for
 * synchronous use and a two-thread pool for background work. sampleFor reads only the image bounds
 * to choose the factor, and cache keys join the path and that factor, so requested sizes that map
 * to the same factor share one entry. preload fills the cache in the background, cachedSync only
 * reads it, and load decodes without the cache and passes the result to an ImageView through
 * UI.runUi. The decoding methods catch Throwable and return null, while sampleFor returns 1.
 */
package yy.pak1314;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Images {
    private Images() {}

    /**
     * preload and load share these two threads.
     */
    private static final ExecutorService EX = Executors.newFixedThreadPool(2);

    /**
     * sizeOf returns byte counts, so the limit is 12 MB of pixel data. Eviction only drops the
     * reference; it does not recycle the bitmap.
     */
    private static final LruCache<String, Bitmap> SYNC_CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };

    /**
     * Even on a lookup, the file header is read to build the key. Returns null on a miss.
     */
    public static Bitmap cachedSync(String path, int maxSidePx) {
        if (path == null) return null;
        try {
            int sample = sampleFor(path, Math.max(maxSidePx, 1));
            String key = path + "#" + sample;
            Bitmap bmp = SYNC_CACHE.get(key);
            if (bmp != null && !bmp.isRecycled()) return bmp;
        } catch (Throwable ignored) {}
        return null;
    }

    public static Bitmap decodeSyncCached(String path, int maxSidePx) {
        if (path == null) return null;
        try {
            File f = new File(path);
            if (!f.exists() || f.length() <= 0) return null;
            int sample = sampleFor(path, Math.max(maxSidePx, 1));
            String key = path + "#" + sample;
            Bitmap bmp = SYNC_CACHE.get(key);
            if (bmp != null && !bmp.isRecycled()) return bmp;
            bmp = decodeSampled(path, sample);
            // A failed decode is returned as is and is not cached.
            if (bmp == null || bmp.isRecycled()) return bmp;
            SYNC_CACHE.put(key, bmp);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bmp.prepareToDraw();
                }
            } catch (Throwable ignored) {}
            return bmp;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The cache check runs on the caller's thread. Two preloads of the same path started before
     * either finishes can both decode it.
     */
    public static void preload(String path, int maxSidePx) {
        if (path == null) return;
        if (cachedSync(path, maxSidePx) != null) return;
        EX.execute(() -> decodeSyncCached(path, maxSidePx));
    }

    public static void loadFull(ImageView iv, String path) {
        load(iv, path, 1);
    }

    /**
     * Bypasses the cache, and the bitmap is set on the view only if it is still not recycled.
     */
    public static void load(ImageView iv, String path, int sample) {
        if (path == null) return;
        EX.execute(() -> {
            Bitmap bmp = decodeSampled(path, sample);
            if (bmp == null || bmp.isRecycled()) return;
            UI.runUi(() -> {
                if (!bmp.isRecycled()) iv.setImageBitmap(bmp);
            });
        });
    }

    public static Bitmap decodeSampled(String path, int sample) {
        try {
            File file = new File(path);
            if (!file.exists() || file.length() <= 0) return null;
            // A sample of 1 or less decodes with default options.
            if (sample <= 1) return BitmapFactory.decodeFile(path);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable ignored) {}
        return null;
    }

    // Largest power-of-two sample that keeps the width at least twice reqPx
    public static int sampleFor(String path, int reqPx) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int w = opts.outWidth;
            // An unreadable header or a non-positive reqPx gives 1.
            if (w <= 0 || reqPx <= 0) return 1;
            // Example: width 4000 and reqPx 950. 4000/2 = 2000 ≥ 1900, so s = 2. 4000/4 = 1000 <
            // 1900, so it stops at 2 and the decoded width is 2000.
            int s = 1;
            while (w / (s * 2) >= reqPx * 2) s *= 2;
            return s;
        } catch (Throwable ignored) {}
        return 1;
    }

    /**
     * Full-size decode that does not use the cache.
     */
    public static Bitmap decodeFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists() || file.length() <= 0) return null;
            return BitmapFactory.decodeFile(path);
        } catch (Throwable ignored) {}
        return null;
    }
}
