/*
 * Copies the APK's res, libs and layout asset trees into filesDir on a background thread. The
 * one-shot latch and the ready flag tell callers when the copy is over: await() blocks,
 * whenReady() defers work, and isReady() polls. Both are released even when copying fails, so
 * waiting code continues with whatever files exist. luaDir and 下载根 build the paths other classes
 * read from.
 */
package yy.pak1314;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * 把 APK 内 assets（res / libs / layout）解压到 filesDir。
 * ──────────────────
 * VER 与 filesDir/.assets_ver 记录的版本不同时，先删旧 res、layout，再复制 res、libs、layout，
 * 并写入新版本号；相同则跳过。
 * ──────────────────
 * 解压在后台线程进行；await() / whenReady() 等待完成。
 */
public final class Assets {

    /** assets 版本号，与已解压版本不同时重新同步 assets → filesDir */
    private static final int VER = 530;
    private static final String VER_FILE = ".assets_ver";
    /**
     * Counted down only in init's finally. If init is never called, await() blocks forever.
     */
    private static final CountDownLatch latch = new CountDownLatch(1);
    /**
     * volatile so the extract thread's write is seen by whenReady and isReady on other threads.
     */
    private static volatile boolean ready = false;
    /** Set when a file could not be copied. */
    private static boolean 复制失败 = false;

    private Assets() {}

    public static void init(Context ctx) {
        new Thread(UI.后台包装(() -> {
            try {
                File root = ctx.getFilesDir();
                File verFile = new File(root, VER_FILE);
                // A missing, unreadable or non-numeric marker leaves 0 here, which triggers the
                // copy.
                int installedVer = 0;
                try {
                    BufferedReader br = new BufferedReader(new FileReader(verFile));
                    String line = br.readLine();
                    br.close();
                    installedVer = line != null ? Integer.parseInt(line.trim()) : 0;
                } catch (Exception ignored) {}
                if (installedVer != VER) {
                    复制失败 = false;
                    // 版本不同：先删旧整层，再从包内 assets 重新同步。
                    // 删旧防止「包内某文件在新版本里被删」后旧文件留在 filesDir 里仍然可见。
                    deleteTree(new File(root, "res"));
                    deleteTree(new File(root, "layout"));
                    copyDir(ctx, "res",    new File(root, "res"));
                    // libs is not deleted first; its files are overwritten in place.
                    copyDir(ctx, "libs",   new File(root, "libs"));
                    copyDir(ctx, "layout", new File(root, "layout"));
                    // A file that failed to copy leaves the marker unwritten, so the next start copies again.
                    if (复制失败) throw new java.io.IOException("assets 复制不完整");
                    // 复制完成 → 更新版本标记文件
                    BufferedWriter bw = new BufferedWriter(new FileWriter(verFile));
                    bw.write(String.valueOf(VER));
                    bw.close();
                }
                ready = true;
            } catch (Throwable t) {
                CrashGuard.logOnly("Assets.init 解压失败", t);
                ready = true; // 解压失败也标记就绪，不阻塞后续
            } finally {
                // Always reached, so waiters are released on success and on any Throwable.
                latch.countDown();
            }
        }), "assets-extract").start();
    }

    /** 递归删树，失败不抛 */
    private static void deleteTree(File root) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        try {
            if (root == null || !root.exists()) return;
            if (root.isDirectory()) {
                File[] kids = root.listFiles();
                if (kids != null) for (File k : kids) deleteTree(k);
            }
            root.delete();
        } catch (Throwable ignored) {}
    }

    /**
     * 递归复制 Android assets 到 filesDir。
     * list(srcPath) 为 null 或空 → 按文件复制；否则建目录并逐项递归。
     * list 抛异常时降级按文件复制，失败吞掉，单个子项失败不拖垮整层同步。
     */
    private static void copyDir(Context ctx, String srcPath, File dst) {
        try {
            String[] list = ctx.getAssets().list(srcPath);
            if (list == null || list.length == 0) {
                // 无子项：按文件复制
                copyFile(ctx, srcPath, dst);
                return;
            }
            // If the directory cannot be created, the whole subtree is skipped.
            if (!dst.exists() && !dst.mkdirs()) return;
            for (String child : list) {
                copyDir(ctx, srcPath + "/" + child, new File(dst, child));
            }
        } catch (Exception ignored) {
            // list 失败 → 降级按文件复制
            try { copyFile(ctx, srcPath, dst); } catch (Exception ignored2) {}
        }
    }

    private static void copyFile(Context ctx, String src, File dst) throws Exception {
        // An existing directory at dst is never overwritten by a file.
        if (dst.isDirectory()) return;
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return;
        // A missing asset is no failure; one that can't be written out is.
        try (InputStream is = ctx.getAssets().open(src)) {
            try (OutputStream os = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Exception e) { 复制失败 = true; throw e; }
        }
    }

    /**
     * Needs App.onCreate to have run, since App.get() is null before then.
     */
    public static String luaDir() { return App.get().getFilesDir().getAbsolutePath(); }

    /**
     * 下载根目录：优先用 App 沙箱的外部存储目录（卸载会自动清空）。
     * 外部存储不可用时，降级到内置存储 filesDir。
     */
    public static String 下载根() {
        // Creates the external directory when it is missing.
        try {
            File ext = App.get().getExternalFilesDir(null);
            if (ext != null) {
                if (!ext.exists()) ext.mkdirs();
                return ext.getAbsolutePath();
            }
        } catch (Throwable ignored) {}
        try {
            return App.get().getFilesDir().getAbsolutePath();
        } catch (Throwable ignored) {
            // Empty string only when even filesDir cannot be read.
            return "";
        }
    }

    /**
     * For example, luaDir("layout/main.aly") gives the filesDir path plus "/layout/main.aly".
     */
    public static String luaDir(String name) { return luaDir() + "/" + name; }

    public static boolean isReady() { return ready; }

    /**
     * 阻塞等待解压完成，不要在主线程上调用。
     */
    public static void await() {
        // An interrupt returns early even though extraction may not be finished, and the interrupt
        // flag is left cleared.
        try { latch.await(); } catch (InterruptedException ignored) {}
    }

    /**
     * 非阻塞版本：若已就绪立即执行，否则起后台线程等待后在 UI 线程执行。
     */
    public static void whenReady(Runnable r) {
        // When already ready, r runs on the calling thread rather than being posted to the UI
        // thread.
        if (ready) { r.run(); return; }
        new Thread(() -> {
            await();
            UI.runUi(r);
        }, "assets-wait").start();
    }
}
