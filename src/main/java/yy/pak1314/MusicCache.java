/*
 * Keeps a disk copy of each song's audio url so that playback can use a local file. 后台缓存 checks 本地
 * and, when no usable file exists, queues 下载 on the shared pool; 下载 can also be called directly
 * and then blocks. Both name the file with 文件名(url) inside the directory from dir(), which is
 * created on first use. A file counts as cached only when it is larger than 1024 bytes.
 */
package yy.pak1314;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 歌曲音频本地缓存。
 *
 * <p>缓存目录为 {@code cacheDir/music_audio/}，文件名是歌曲直链的 MD5 十六进制。
 * {@link #后台缓存} 在两条线程的小线程池里下载，不阻塞播放；{@link #本地} 只判断文件是否已存在。
 * 缓存不可用（无 Context / 建目录失败 / 异常）时各方法返回 null。</p>
 */
public final class MusicCache {

    private MusicCache() { }

    /**
     * Fixed at two threads, so at most two downloads run at once and further requests wait in the
     * queue.
     */
    private static final ExecutorService 池 =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "music-audio-cache");
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            });

    /** 缓存目录懒建（App 私有 cacheDir 下）；一旦失败不再重试。 */
    private static File 目录;
    /**
     * Once set false it stays false, and every later dir() call returns null at once.
     */
    private static boolean 可用 = true;

    /**
     * Synchronized so that the pool threads and callers do not race to create or publish the
     * directory.
     */
    private static synchronized File dir() {
        if (!可用) return null;
        if (目录 != null) return 目录;
        try {
            Context app = App.get();
            if (app == null) { 可用 = false; return null; }
            File d = new File(app.getCacheDir(), "music_audio");
            if (!d.exists() && !d.mkdirs()) { 可用 = false; return null; }
            目录 = d;
            return 目录;
        } catch (Throwable ignored) { 可用 = false; return null; }
    }

    /** 直链 → 缓存文件名（MD5 十六进制）。失败时退回 hashCode。 */
    private static String 文件名(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Masking with 0xF turns each signed byte into two hex digits, so the 16-byte MD5
            // becomes a 32-character name.
            for (byte b : d) { sb.append(Character.forDigit((b >> 4) & 0xF, 16)); sb.append(Character.forDigit(b & 0xF, 16)); }
            return sb.toString();
        } catch (Throwable ignored) {
            return String.valueOf(url.hashCode());
        }
    }

    /** 该直链是否已有本地缓存；有则返回本地文件，否则 null。 */
    public static File 本地(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            File d = dir(); if (d == null) return null;
            File f = new File(d, 文件名(url));
            if (f.exists() && f.length() > 1024) return f;   // >1KB 视为已缓存
        } catch (Throwable ignored) { }
        return null;
    }

    /** 后台把直链下到本地（已有则跳过），异常静默。 */
    public static void 后台缓存(String url) {
        if (url == null || url.isEmpty()) return;
        // Skips queueing when a cached file already exists. A second request for the same url made
        // before the first one finishes is still queued, and 下载 checks again.
        if (本地(url) != null) return;
        // Runs on the pool so the caller never waits; the returned file is discarded.
        池.execute(() -> { try { 下载(url); } catch (Throwable ignored) { } });
    }

    /**
     * 阻塞下载直链到本地（已有则直接返回）；成功返回本地文件，失败返回 null。
     * 先写入 .part 文件，首块像 HTML 页面就放弃；完成后改名为正式缓存文件。
     */
    public static File 下载(String url) {
        if (url == null || url.isEmpty()) return null;
        File d = dir(); if (d == null) return null;
        File out = new File(d, 文件名(url));
        if (out.exists() && out.length() > 1024) return out;   // 已经下完，直接复用
        // Writing to .part means 本地 never sees a half-written file under the final name. The
        // thread id keeps two downloads of the same url from writing one .part file.
        File part = new File(d, 文件名(url) + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s, and redirects are followed.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 33) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
            // 网易云的链接带上 Referer
            if (url.contains("music.126.net") || url.contains("music.163.com"))
                con.setRequestProperty("Referer", "https://music.163.com/");
            try (InputStream in = new BufferedInputStream(con.getInputStream(), 32 * 1024);
                 OutputStream fo = new FileOutputStream(part)) {
                byte[] buf = new byte[32 * 1024];
                int n; long total = 0; boolean magicChecked = false;
                while ((n = in.read(buf)) > 0) {
                    if (!magicChecked) {
                        // 首块嗅探：HTML 页面不当音频落盘
                        String head = new String(buf, 0, Math.min(n, 64), "ISO-8859-1").toLowerCase();
                        if (head.startsWith("<!doctype") || head.startsWith("<html") || head.contains("<head")) {
                            part.delete(); return null;
                        }
                        magicChecked = true;
                    }
                    fo.write(buf, 0, n);
                    total += n;
                    // A song past 60MB (62,914,560 bytes) is not cached at all: a cut-off file would
                    // pass as complete and stop playback partway every time.
                    if (total > 60L * 1024 * 1024) { part.delete(); return null; }   // 单首上限 60MB，超出即停止读取并放弃
                }
            }
            // The rename is tried only for a .part over 1024 bytes. If the file is too small or
            // the rename fails, the .part is removed and null is returned.
            if (part.length() > 1024 && part.renameTo(out)) return out;
            part.delete();
            return null;
        } catch (Throwable ignored) {
            // Any network or file error also tries to remove the partial file before returning
            // null.
            try { part.delete(); } catch (Throwable ig) { }
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
