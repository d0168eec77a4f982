package yy.pak1314;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class Downloader {

    // ==================== 常量 ====================
    private static final int BUF_SIZE = 128 * 1024; // 128KB 读缓冲

    // 断点续传参数
    private static final long   最小片字节 = 256 * 1024;
    private static final int    主段片数 = 40;
    private static final int    尾段片数 = 80;
    private static final int MAX_ATTEMPT    = 15;              // 每片/会话最大重试次数
    private static final long   MARK_INTERVAL = 2 * 1000L;
    private static final int    最大工作线程 = 8;
    private static final int    最小并发 = 8;
    private static final int    起始并发 = 8;
    private static final long   限流静默期 = 200;
    private static final long   目标速度 = 15 * 1024 * 1024;
    private static final long   MAX_NO_PROGRESS = 120_000L;    // 2 分钟无进度即失败
    private static final long   MAX_TOTAL_MS = 6 * 3600_000L;  // 单包最长 6 小时
    // ==================== 线程 ====================
    private static final ThreadLocal<byte[]> 缓冲 =
            ThreadLocal.withInitial(() -> new byte[BUF_SIZE]);
    private static final ConcurrentHashMap<String, String> 真实地址 =
            new ConcurrentHashMap<>();
    private static volatile long 暂停至 = 0;
    private static volatile long 上次被拒时刻 = 0;
    private static volatile int  连续被拒数 = 0;
    private static volatile long 最近实际速度 = 0;
    private static final ExecutorService EX =
            Executors.newCachedThreadPool(new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger(1);
                @Override public Thread newThread(Runnable r) {
                    return new Thread(r, "dl-worker-" + n.getAndIncrement());
                }
            });

    // ==================== 公开接口 ====================
    public interface Listener {
        void onProgress(String packageName, String percentText, String sizeText, String speedText);
        void onComplete(String packageName);
        void onFail(String packageName, String message);
        void onClearLock(int index);
    }

    // ==================== 实体 ====================
    public static final class Mod {
        public String name;
        public String desc;
        public String url;
        public String url2;
        public String url3;
        public String url4;
        public boolean 允许小文件;
        public String size;
        public String btnId;
        public String iconId;
        public int index;
        public String dir;

        public Mod(String name, String desc, String url, String url2,
                   String size, String btnId, String iconId, int index, String dir) {
            this(name, desc, url, url2, null, null, size, btnId, iconId,
                    index, dir);
        }

        public Mod(String name, String desc, String url, String url2, String url3, String url4,
                   String size, String btnId, String iconId, int index, String dir) {
            this.name = name;
            this.desc = desc;
            this.url = url;
            this.url2 = url2;
            this.url3 = url3;
            this.url4 = url4;
            this.size = size;
            this.btnId = btnId;
            this.iconId = iconId;
            this.index = index;
            this.dir = dir;
        }

        public List<String> urls() {
            List<String> list = new ArrayList<>(4);
            if (url != null && !url.isEmpty()) list.add(url);
            if (url2 != null && !url2.isEmpty()) list.add(url2);
            if (url3 != null && !url3.isEmpty()) list.add(url3);
            if (url4 != null && !url4.isEmpty()) list.add(url4); // 第4个地址也进文件列表
            return list;
        }

        public String fileNameOf(int subIndex) {
            if (index == 1) return subIndex == 0 ? "1.zip" : "2.zip";
            if (index == 2) return "2.zip";
            if (index == 3) return "3.zip";
            if (index == 4) return "4.zip";
            return "pkg" + (subIndex + 1) + ".zip";
        }

        private String partNameOf(int subIndex) {
            if (urls().size() > 1) return "pkg" + (subIndex + 1) + ".part";
            return index + ".part";
        }
    }

    // ==================== 包目录 ====================
    public static List<Mod> modData() {
        List<Mod> m = new ArrayList<>();
        String dirPath = Assets.下载根() + "/";

        m.add(new Mod("原版", "方案1~4通用原版", "https://share.feijipan.com/s/zfyZFBir",
                null, "", "fa1_btn", "fa1_icon", 1, dirPath + "原版"));

        m.add(new Mod("方案1", "0.7全身范围+血雾打击", "https://share.feijipan.com/s/X8yZEgT3",
                null, "", "fa2_btn", "fa2_icon", 2, dirPath + "方案一"));

        m.add(new Mod("方案2", "强锁/快切/无后/据点", "https://share.feijipan.com/s/4byZEn5u",
                null, "", "fa3_btn", "fa3_icon", 3, dirPath + "方案二"));

        m.add(new Mod("方案3", "全身紫上色[仅经典]", "https://share.feijipan.com/s/P7yZEsMQ",
                null, "", "fa4_btn", "fa4_icon", 4, dirPath + "方案三"));

        // 方案四：4 个分包
        Mod m4 = new Mod("方案4", "和平美化[PUBG皮肤]",
                "https://share.feijipan.com/s/nJy2SLez",
                "https://share.feijipan.com/s/fiy2IUp2",
                "https://share.feijipan.com/s/IPy2IGyM",
                "https://share.feijipan.com/s/Ryy2IYyA",
                "", "fa5_btn", "fa5_icon", 5, dirPath + "方案四");
        // 方案四允许小文件，不按错误页拦截
        m4.允许小文件 = true;
        m.add(m4);

        return m;
    }

    public static boolean 有断点(Mod mod) {
        if (mod == null || mod.dir == null) return false;
        try {
            File dir = new File(mod.dir);
            File[] fs = dir.listFiles();
            if (fs == null) return false;
            for (File f : fs) {
                if (!f.isFile()) continue;
                String n = f.getName();
                if (n.endsWith(".part") || n.endsWith(".plan")) return true;
                int pos = n.lastIndexOf(".p");
                if (pos > 0) {
                    String tail = n.substring(pos + 2);
                    boolean digit = !tail.isEmpty();
                    for (int i = 0; i < tail.length(); i++) {
                        char c = tail.charAt(i);
                        if (c < '0' || c > '9') { digit = false; break; }
                    }
                    if (digit) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean 已完成(Mod mod) {
        List<String> urls = mod.urls();
        for (int j = 0; j < urls.size(); j++) {
            File f = new File(mod.dir, mod.fileNameOf(j));
            if (!f.exists() || f.length() <= 0) return false;
        }
        return !urls.isEmpty();
    }

    // ==================== 工具 ====================
    private static long now() { return System.currentTimeMillis(); }

    private static long fileLen(String p) {
        try { File f = new File(p); return f.exists() ? f.length() : 0; }
        catch (Throwable t) { return 0; }
    }

    private static void del(String p) {
        try { File f = new File(p); if (f.exists()) f.delete(); }
        catch (Throwable ignored) {}
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static void writeStr(String p, String s) {
        try { try (FileOutputStream o = new FileOutputStream(p, false)) { o.write(s.getBytes("UTF-8")); } }
        catch (Throwable ignored) {}
    }

    private static String readLine(String p) {
        try {
            File f = new File(p);
            if (!f.exists()) return null;
            RandomAccessFile r = new RandomAccessFile(f, "r");
            String s = r.readLine(); r.close();
            if (s != null) return new String(s.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Throwable ignored) {}
        return null;
    }

    // ==================== 展示格式 ====================
    public static String sizeText(long n) {
        if (n >= 1024L * 1024 * 1024) return String.format("%.2f GB", n / (1024.0 * 1024 * 1024));
        if (n >= 1024L * 1024) return String.format("%.1f MB", n / (1024.0 * 1024));
        if (n >= 1024) return String.format("%.0f KB", n / 1024.0);
        return n + " B";
    }

    public static String speedText(double bps) {
        if (bps < 0) bps = 0;
        if (bps >= 1024.0 * 128) return String.format("%.2f MB/s", bps / (1024.0 * 1024)); // >1Mb/s
        if (bps >= 1024.0) return String.format("%.0f KB/s", bps / 1024.0);
        return String.format("%.0f B/s", bps);
    }

    public static String etaText(double sec) {
        if (sec <= 0 || sec > 43200) return "--:--";
        long s = (long) sec;
        long m = s / 60, r = s % 60;
        if (m >= 60) return String.format("%d:%02d:%02d", m / 60, m % 60, r);
        return String.format("%02d:%02d", m, r);
    }

    private static long freeSpace(String dir) {
        try {
            File d = new File(dir);
            if (!d.exists()) d.mkdirs();
            return d.getUsableSpace();
        } catch (Throwable t) { return 0; }
    }

    private static boolean 合并分片(String combined, long totalLen, int segs) {
        File out = new File(combined);
        if (out.exists()) out.delete();
        try (RandomAccessFile o = new RandomAccessFile(out, "rw")) {
            FileChannel oc = o.getChannel();
            long pos = 0;
            for (int i = 0; i < segs; i++) {
                File sf = new File(combined + ".s" + i);
                if (!sf.exists()) return false;
                try (RandomAccessFile rf = new RandomAccessFile(sf, "r")) {
                    FileChannel ic = rf.getChannel();
                    long sz = ic.size(), t = 0;
                    while (t < sz) {
                        long n = ic.transferTo(t, sz - t, oc);
                        if (n <= 0) break;
                        t += n;
                    }
                    pos += t;
                }
                sf.delete();
            }
            oc.truncate(pos);
        } catch (Throwable t) { return false; }
        return fileLen(combined) == totalLen;
    }

    private static boolean archive(String tmp, String dst, long expect) {
        File df = new File(dst);
        if (df.exists()) df.delete();
        File tf = new File(tmp);
        boolean ok = tf.renameTo(df);
        if (!ok) {
            try (RandomAccessFile in = new RandomAccessFile(tf, "r");
                 RandomAccessFile out = new RandomAccessFile(df, "rw")) {
                byte[] b = new byte[BUF_SIZE];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            } catch (Throwable t) { return false; }
        }
        ok = (df.exists() && df.length() == expect && df.length() > 0);
        if (!ok && df.exists()) df.delete(); // 归档失败删半成品，不留空/坏文件
        return ok;
    }

    private static long 解析ContentRange总长(Net.响应 resp) {
        try {
            String cr = resp.头("Content-Range"); // 形如 bytes 0-0/总长
            if (cr != null) {
                int slash = cr.lastIndexOf('/');
                if (slash >= 0) {
                    long v = Long.parseLong(cr.substring(slash + 1).trim());
                    if (v > 0) return v;
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private static long retryAfterMs(Net.响应 r) {
        try {
            String v = r.头("Retry-After"); // 秒
            if (v == null || v.isEmpty()) return 0;
            long s = Long.parseLong(v.trim());
            return s > 0 ? s * 1000L : 0;
        } catch (Throwable t) { return 0; }
    }

    // ==================== 分享链接解析 ====================
    // 按顺序尝试各解析接口，首个之后的接口受总时限约束
    private static final long 解析总时限 = 35_000L;
    private static final String[] 解析接口列表 = {
        "https://lz.qaiu.top/parser?url=",
        "https://fjp-parser.example/?url=",
    };
    private static final HashMap<String, Object[]> 直链缓存 = new HashMap<>();
    private static final Object 解析锁 = new Object();
    private static volatile String 当前分享链接 = null; // 当前下载的分享链接，供监控定时重解析
    // ==================== 下载线程模式 ====================
    // 0=高速(分段并发)  1=单连接
    public static volatile int 线程模式 = 0;
    private static volatile boolean 模式已载入 = false;

    private static String 解析直链(String shareUrl, int[] okIdx) {
        okIdx[0] = -1;
        int n = 解析接口列表.length;
        if (n == 0) return null;
        long 起 = now();
        // 先试首个接口
        String first = 尝试解析(解析接口列表[0], shareUrl);
        if (first != null) { okIdx[0] = 0; return first; }
        // 其余接口在总时限内依次试
        for (int k = 1; k < n && now() - 起 <= 解析总时限; k++) {
            try {
                String u = 尝试解析(解析接口列表[k], shareUrl);
                if (u != null) { okIdx[0] = k; return u; }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static String 尝试解析(String api, String shareUrl) {
        HttpURLConnection c = null;
        try {
            String u = api + URLEncoder.encode(shareUrl, "UTF-8");
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(12000);
            c.setRequestMethod("GET");
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)");
            c.setRequestProperty("Range", "bytes=0-0"); // 拿重定向 Location 或 JSON
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                if (loc != null && loc.startsWith("http")) return loc;
                return null;
            }
            if (code == 200) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = br.readLine()) != null) sb.append(ln);
                br.close();
                return 提取直链(sb.toString());
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private static String 提取直链(String json) {
        if (json == null) return null;
        String[] keys = {"download_url", "directLink", "durl", "downloadUrl", "\"url\"", "real_url"};
        for (String k : keys) {
            int p = json.indexOf(k);
            if (p < 0) continue;
            int q1 = json.indexOf('"', p + k.length());
            if (q1 < 0) continue;
            int q2 = json.indexOf('"', q1 + 1);
            if (q2 <= q1) continue;
            String v = json.substring(q1 + 1, q2).replace("\\/", "/");
            if (v.startsWith("http")) return v;
        }
        return null;
    }

    private static boolean 准备直链(String shareUrl, boolean force) {
        // force=false：普通准备，12 分钟内的缓存直接复用
        // force=true：直链疑似过期，只复用 3 秒内的缓存，否则重解析
        if (shareUrl == null || shareUrl.isEmpty()) return false;
        long now = now();
        final long 有效ms = force ? 3000L : 720 * 1000L;
        synchronized (解析锁) {
            Object[] ent = 直链缓存.get(shareUrl);
            if (ent != null && (now - (long) ent[1]) < 有效ms) {
                真实地址.put(shareUrl, (String) ent[0]);
                return true;
            }
            // 再查持久化缓存
            long[] cts = new long[1];
            String cached = 读解析缓存(shareUrl, cts);
            if (cached != null && (now - cts[0]) < 有效ms) {
                直链缓存.put(shareUrl, new Object[]{cached, cts[0]});
                真实地址.put(shareUrl, cached);
                return true;
            }
            int[] okIdx = new int[1];
            String direct = 解析直链(shareUrl, okIdx);
            if (direct != null && !direct.isEmpty()) {
                真实地址.put(shareUrl, direct);
                if (okIdx[0] >= 1) { // 首个接口的结果不缓存
                    直链缓存.put(shareUrl, new Object[]{direct, now});
                    写解析缓存(shareUrl, direct, now);
                }
                return true;
            } else {
                return 真实地址.containsKey(shareUrl);
            }
        }
    }

    // 解析结果持久化到偏好，格式：时间戳|直链
    private static String 读解析缓存(String shareUrl, long[] tsOut) {
        try {
            String s = UI.ctx().getSharedPreferences(偏好名, Context.MODE_PRIVATE).getString("解析_" + shareUrl.hashCode(), null);
            if (s == null) return null;
            int sep = s.indexOf('|');
            if (sep < 0) return null;
            tsOut[0] = Long.parseLong(s.substring(0, sep));
            return s.substring(sep + 1);
        } catch (Throwable t) { return null; }
    }
    private static void 写解析缓存(String shareUrl, String direct, long ts) {
        try {
            UI.ctx().getSharedPreferences(偏好名, Context.MODE_PRIVATE).edit().putString("解析_" + shareUrl.hashCode(), ts + "|" + direct).apply();
        } catch (Throwable ignored) {}
    }

    private static String 实际地址(String shareUrl) {
        String real = 真实地址.get(shareUrl);
        if (real != null && !real.isEmpty()) return real;
        return shareUrl;
    }

    // ==================== 断点续传：分片规划 ====================
    private static long[] probe(String shareUrl) {
        // 返回：[长度, 支持分段(1/0), 疑似HTML/错误页(1/0)]
        Net.响应 resp = null;
        try {
            long len = 0;
            int ranged = 0;
            int html = 0;
            resp = Net.打开(实际地址(shareUrl), 0L, 1L);
            int code = resp.状态码();
            String ct = null;
            try { ct = resp.头("Content-Type"); } catch (Throwable ignored) {}
            if (ct != null) { String c = ct.toLowerCase();
                html = (c.contains("text/html") || c.contains("application/json")) ? 1 : 0; }
            if (code == 206) {
                ranged = 1;
                len = 解析ContentRange总长(resp);
                if (len <= 0) {
                    try {
                        String cr = resp.头("Content-Range");
                        if (cr != null) {
                            int sp = cr.indexOf(' ');
                            int dash = cr.indexOf('-');
                            if (sp >= 0 && dash > sp) {
                                long start = Long.parseLong(cr.substring(sp + 1, dash).trim());
                                len = start + 1;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } else {
                try {
                    String s = resp.头("Content-Length");
                    if (s != null) len = Long.parseLong(s.trim());
                } catch (Throwable t) { len = 0; }
                try {
                    String ar = resp.头("Accept-Ranges");
                    ranged = (ar != null && ar.toLowerCase().contains("bytes")) ? 1 : 0;
                } catch (Throwable t) { ranged = 0; }
            }
            try {
                String fin = resp.最终地址();
                if (fin != null && !fin.equals(shareUrl)) 真实地址.put(shareUrl, fin);
            } catch (Throwable ignored) {}
            return new long[]{len, (len > 0 && len < 1024 * 1024) ? 0 : ranged, html};
        } catch (Throwable t) {
            return new long[]{0, 0, 0};
        } finally {
            if (resp != null) try { resp.close(); } catch (Throwable ignored) {}
        }
    }

    // ==================== 下载线程模式 读写 ====================
    private static final String 偏好名 = "yy_download_pref";
    private static final String 键线程模式 = "thread_mode";

    /** 从偏好载入线程模式，只载入一次；默认 0=高速 */
    public static void 载入线程模式() {
        if (模式已载入) return;
        模式已载入 = true;
        try {
            int v = UI.ctx().getSharedPreferences(偏好名, Context.MODE_PRIVATE).getInt(键线程模式, 0);
            线程模式 = (v == 1) ? 1 : 0;
        } catch (Throwable ignored) {}
    }

    /** 把当前线程模式存入偏好 */
    public static void 保存线程模式() {
        模式已载入 = true;
        try { UI.ctx().getSharedPreferences(偏好名, Context.MODE_PRIVATE).edit().putInt(键线程模式, 线程模式).apply(); }
        catch (Throwable ignored) {}
    }

    private static int 智能线程数(String shareUrl, long total) {
        if (线程模式 == 1) return 1; // 单连接模式
        return 起始并发;
    }

    public static void start(Mod mod, Listener listener) {
        List<String> urls = mod.urls();
        if (urls.isEmpty()) {
            UI.runUi(() -> {
                listener.onFail(mod.name, "下载地址为空");
                listener.onClearLock(mod.index);
            });
            return;
        }
        final String pkgName = mod.name;
        final int lockIdx = mod.index;
        final String dirPath = mod.dir;

        EX.execute(() -> {
            // 逐个解析分享链接，任一失败即中止
            for (int i = 0; i < urls.size(); i++) {
                if (!准备直链(urls.get(i), false)) {
                    UI.runUi(() -> { listener.onFail(pkgName,"解析下载链接失败，请稍后重试"); listener.onClearLock(lockIdx); });
                    return;
                }
            }
            int n = urls.size();
            long[] totals = new long[n];
            boolean[] canResume = new boolean[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
                long[] pr = probe(urls.get(i));
                boolean html = pr.length > 2 && pr[2] == 1;   // 服务器返回 HTML/JSON 错误页
                long len = pr[0];
                boolean small = len > 0 && len < 1024 && !mod.允许小文件;            // 过小的文件视为异常
                if (len > 0 && len < 5 * 1024 * 1024 && (html || small)) { // 错误页直接拦截
                    UI.runUi(() -> { listener.onFail(pkgName,"链接异常：服务器返回的是 " + sizeText(len) + " 的错误页，不是安装包。请稍后重试或更换链接"); listener.onClearLock(lockIdx);});
                    return;
                }
                totals[i] = len;
                canResume[i] = pr[1] == 1;
            }
            long sumTotal = 0;
            for (int i = 0; i < n; i++) if (totals[i] > 0) sumTotal += totals[i];
            final long sumTotalFinal = sumTotal;
            UI.runUi(() -> {
                long free = freeSpace(dirPath);
                if (sumTotalFinal > 0 && free > 0 && free < sumTotalFinal + 64L * 1024 * 1024) {
                    listener.onFail(pkgName, "存储空间不足（还需 " + sizeText(sumTotalFinal - free) + "）");
                    listener.onClearLock(lockIdx);
                    return;
                }
                下一个包(mod, urls, totals, canResume, 0, 0, sumTotalFinal, listener);
            });
        });
    }

    private static void 下一个包(Mod mod, List<String> urls, long[] totals, boolean[] canResume,
                            int idx, long finishedBytes, long sumTotal, Listener listener) {
        if (idx >= urls.size()) {
            listener.onComplete(mod.name);
            listener.onClearLock(mod.index);
            return;
        }
        final String shareUrl = urls.get(idx);
        当前分享链接 = shareUrl;
        final String partPath = mod.dir + "/" + mod.partNameOf(idx);
        final String finalPath = mod.dir + "/" + mod.fileNameOf(idx);
        final long total = totals[idx];
        final boolean resumable = canResume[idx];
        final String pkgName = mod.name;
        final int lockIdx = mod.index;
        final String sub = urls.size() > 1 ? "（包 " + (idx + 1) + "/" + urls.size() + "）" : "";

        UI.runUi(() -> listener.onProgress(pkgName, "0%", "解析中...", "正在连接服务器..." + sub));

        EX.execute(() -> {
            准备直链(shareUrl, false); // 12 分钟内的直链缓存直接复用
            Runnable nextPkg = () -> 下一个包(mod, urls, totals, canResume,
                    idx + 1, finishedBytes + Math.max(0, total), sumTotal, listener);

            if (total <= 0 || !resumable) {
                // 无 Range：顺序流（有续传）
                runStream(shareUrl, partPath, finalPath, total,
                        pkgName, lockIdx, finishedBytes, sumTotal, sub, listener, nextPkg);
                return;
            }

            String plan = partPath + ".plan";
            String raw = readLine(plan);
            boolean validV3 = (raw != null && raw.startsWith("v3|"));
            if (validV3) {
                String[] ps = raw.split("\\|");
                if (ps.length == 2) {
                    try {
                        long ot = Long.parseLong(ps[1]);
                        if (ot == total) {
                            long[][] ranges = 片范围(total);
                            runDynamic(shareUrl, partPath, finalPath, total, ranges,
                                    pkgName, lockIdx, finishedBytes, sumTotal, sub,
                                    idx == urls.size() - 1, 智能线程数(shareUrl, total), listener, nextPkg);
                            return;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // 有旧的 .part 而无计划文件
            if (fileLen(partPath) > 0 && raw == null) {
                // 沿用顺序流续传，不删进度
                runStream(shareUrl, partPath, finalPath, total,
                        pkgName, lockIdx, finishedBytes, sumTotal, sub, listener, nextPkg);
                return;
            }
            // 清掉旧分片，写新计划后重新分片下载
            for (int k = 0; k < 512; k++) {
                del(partPath + ".s" + k); del(partPath + ".p" + k); del(partPath + ".c" + k); del(partPath + ".fail" + k);
            }
            del(partPath);
            writeStr(plan, "v3|" + total);
            long[][] ranges = 片范围(total);
            runDynamic(shareUrl, partPath, finalPath, total, ranges,
                    pkgName, lockIdx, finishedBytes, sumTotal, sub,
                    idx == urls.size() - 1, 智能线程数(shareUrl, total), listener, nextPkg);
        });
    }

    // 分片规划：前 80% 按主段片数切，余下按尾段片数切得更细
    private static long[][] 片范围(long total) {
        if (total <= 0) return new long[0][];
        if (线程模式 == 1) return new long[][]{{0, total - 1}}; // 单连接模式=一片
        ArrayList<long[]> r = new ArrayList<>();
        long tailStart = (long) (total * 0.8);
        if (tailStart >= total) tailStart = total;
        long pos = 0;
        if (tailStart > 0) {
            long mainChunk = Math.max(最小片字节, tailStart / 主段片数);
            while (pos < tailStart) { long e = Math.min(pos + mainChunk, tailStart); r.add(new long[]{pos, e - 1}); pos = e; }
        }
        long tailSize = total - pos;
        if (tailSize > 0) {
            long tailChunk = Math.max(最小片字节, tailSize / 尾段片数);
            while (pos < total) { long e = Math.min(pos + tailChunk, total); r.add(new long[]{pos, e - 1}); pos = e; }
        }
        return r.toArray(new long[0][]);
    }

    // ==================== 断点续传：动态并发下载 ====================
    private static void runDynamic(String shareUrl, String partPath, String finalPath,
                                   long total, long[][] ranges,
                                   String pkgName, int lockIdx,
                                   long finishedBytes, long sumTotal, String sub,
                                   boolean isLast, int threads,
                                   Listener listener, Runnable nextPkg) {
        final int N = ranges.length;
        final AtomicLong[] done = new AtomicLong[N];
        final AtomicInteger nextClaim = new AtomicInteger(0);
        final AtomicInteger active = new AtomicInteger(0);
        final boolean singleMode = (线程模式 == 1);
        final AtomicInteger grant = new AtomicInteger(singleMode ? 1 : Math.max(最小并发, Math.min(起始并发, threads)));
        final AtomicInteger failedSegs = new AtomicInteger(0);
        final AtomicInteger reject429 = new AtomicInteger(0);

        for (int i = 0; i < N; i++) {
            long[] r = ranges[i];
            long exp = (r[1] - r[0] + 1);
            long have = fileLen(partPath + ".s" + i);
            if (have < 0 || have > exp) have = 0;
            done[i] = new AtomicLong(have);
        }

        int W = singleMode ? 1 : Math.min(起始并发, 最大工作线程);
        for (int i = 0; i < W; i++) {
            final int id = i;
            EX.execute(() -> {
                if (id > 0) sleep(id * 25L);
                领片循环(shareUrl, partPath, total, ranges, N, nextClaim, active, grant, done, failedSegs, reject429);
            });
        }

        EX.execute(() -> monitorDynamic(partPath, finalPath, total, ranges, N, done, failedSegs, grant, active, nextClaim, reject429,
                pkgName, lockIdx, finishedBytes, sumTotal, sub, isLast, listener, nextPkg));
    }

    // 领片：从全局下一片领取，领完为止
    private static void 领片循环(String shareUrl, String partPath, long total, long[][] ranges, int N,
                             AtomicInteger nextClaim, AtomicInteger active, AtomicInteger grant,
                             AtomicLong[] done, AtomicInteger failedSegs, AtomicInteger reject429) {
        while (true) {
            if (nextClaim.get() >= N) return;
            if (now() < 暂停至) { sleep(200); continue; } // 限流/被拒暂停期，不领新片
            int cur = active.get();
            if (cur >= grant.get()) { sleep(40); continue; }
            if (!active.compareAndSet(cur, cur + 1)) { sleep(10); continue; }
            int idx;
            try {
                idx = nextClaim.getAndIncrement();
                if (idx >= N) return;
                下载片(shareUrl, partPath, total, ranges, idx, done, failedSegs, grant, reject429);
            } finally {
                active.decrementAndGet();
            }
        }
    }

    private static void 下载片(String shareUrl, String partPath, long total, long[][] ranges, int idx,
                             AtomicLong[] done, AtomicInteger failedSegs, AtomicInteger grant, AtomicInteger reject429) {
        final long segStart = ranges[idx][0], segEnd = ranges[idx][1];
        final long maxBytes = segEnd - segStart + 1;
        if (maxBytes <= 0) return;

        String path = partPath + ".s" + idx;
        long have = done[idx].get();
        if (have > maxBytes) have = maxBytes;
        done[idx].set(have);
        if (have >= maxBytes) return;

        int attempt = 0;
        while (true) {
            long disk = fileLen(path);
            if (disk > maxBytes) { del(path); disk = 0; }
            long dv = done[idx].get();
            if (disk != dv) { dv = Math.max(0, Math.min(disk, maxBytes)); done[idx].set(dv); }
            final long base = dv;
            final long start = segStart + base;
            if (start > segEnd) return;

            Net.响应 resp = null;
            try {
                resp = Net.打开(实际地址(shareUrl), start, segEnd);
                int code = resp.状态码();
                if (code != 206) {
                    if (code == 403 || code == 401 || code == 410 || code == 400) 准备直链(shareUrl, true); // 直链过期强制重解析
                    if (code == 429 || code == 503 || code == 403) {       // 限流/被拒：暂停领片并降低并发
                        reject429.incrementAndGet();
                        long nowMs = now();
                        if (nowMs - 上次被拒时刻 < 5000) 连续被拒数++;
                        else 连续被拒数 = 1;
                        上次被拒时刻 = nowMs;
                        long pause = nowMs + (连续被拒数 >= 3 ? 2000 : 限流静默期);
                        long ra = retryAfterMs(resp);
                        if (ra > 0) { long cap = nowMs + Math.min(ra, 8000); if (cap > pause) pause = cap; }
                        if (pause > 暂停至) 暂停至 = pause;
                        grant.set(Math.max(最小并发, grant.get() * 9 / 10));
                        Net.限流降级();
                    }
                    try { resp.close(); } catch (Throwable ignored) {}
                    throw new Exception("HTTP " + code);
                }
                // 记下重定向后的最终地址
                if (!真实地址.containsKey(shareUrl)) {
                    try { String fu = resp.最终地址(); if (fu != null && !fu.equals(shareUrl)) 真实地址.put(shareUrl, fu); } catch (Throwable ignored) {}
                }

                InputStream in = resp.流();
                FileOutputStream out = new FileOutputStream(path, true);
                byte[] buf = 缓冲.get();
                int n;
                long produced = start;
                try {
                    while ((n = in.read(buf)) > 0) {
                        long nextPos = produced + n;
                        if (nextPos > segEnd + 1) {
                            long remain = segEnd + 1 - produced; // 只写进本片范围内的部分
                            if (remain > 0) {
                                out.write(buf, 0, (int) remain);
                                produced = segEnd + 1;
                                done[idx].set(produced - segStart);
                            }
                            break;
                        } else {
                            out.write(buf, 0, n);
                            produced = nextPos;
                            done[idx].set(produced - segStart);
                        }
                    }
                    out.flush();
                } finally {
                    try { in.close(); } catch (Throwable ignored) {}
                    try { out.close(); } catch (Throwable ignored) {}
                    try { resp.close(); } catch (Throwable ignored) {}
                }

                if (produced > segEnd) return;
                throw new Exception("分片未取完");
            } catch (Throwable ignored) {}

            attempt++;
            if (attempt >= MAX_ATTEMPT) { failedSegs.incrementAndGet(); return; }
            long wait = Math.min(4000, attempt * 200);
            if (now() < 暂停至) wait = Math.max(wait, 暂停至 - now());
            sleep(wait);
        }
    }

    // 进度监控：汇总分片进度、调整并发、刷新界面，判定完成或失败
    private static void monitorDynamic(String partPath, String finalPath, long total, long[][] ranges, int N,
                                       AtomicLong[] done, AtomicInteger failedSegs, AtomicInteger grant,
                                       AtomicInteger active, AtomicInteger nextClaim, AtomicInteger reject429,
                                       String pkgName, int lockIdx, long finishedBytes, long sumTotal,
                                       String sub, boolean isLast, Listener listener, Runnable nextPkg) {
        final long startTime = now();
        long lastProgressTs = startTime, lastReport = startTime, lastUi = 0;
        long lastTotal = -1;
        long lastReportBytes = 0;
        int lastReject = 0;
        long stallSince = 0, lastRebuild = 0;
        long lastResolveTs = startTime;
        long lastSpeedTs = startTime, lastSpeedBytes = 0;
        long emaTs = 0, emaBytes = 0;
        double emaSpeed = 0;
        boolean success = false;
        String failReason = null;
        while (true) {
            long tick = now();
            long current = 0;
            int finishedSegs = 0;
            for (int i = 0; i < N; i++) {
                long exp = (ranges[i][1] - ranges[i][0] + 1);
                if (exp <= 0) { finishedSegs++; continue; }
                long v = done[i].get();
                if (v > exp) v = exp;
                if (v < 0) v = 0;
                current += v;
                if (v >= exp) finishedSegs++;
            }
            if (current != lastTotal) { lastTotal = current; lastProgressTs = tick; }

            // 每 2 秒按新增被拒次数与速度调整并发额度
            if (tick - lastReport >= 2000) {
                long rate = (current - lastReportBytes) * 1000L / Math.max(1L, tick - lastReport);
                int newRejects = reject429.get() - lastReject;
                lastReject = reject429.get();
                int g = grant.get();
                if (newRejects > 0) grant.set(Math.max(最小并发, g * 3 / 4));
                else if (rate < 目标速度 && g < 起始并发) grant.set(Math.min(起始并发, g + Math.max(4, g / 2)));
                lastReportBytes = current;
                lastReport = tick;
            }
            {
                if (最近实际速度 > 0 && 最近实际速度 < 512 * 1024L) {
                    if (stallSince == 0) stallSince = tick;
                } else if (最近实际速度 >= 512 * 1024L) { stallSince = 0; }
                if (stallSince > 0 && tick - stallSince > 12000 && tick - lastRebuild > 25000) { // 持续低于 512KB/s 超过 12 秒则重建连接
                    Net.重建连接(); // 25 秒内最多一次
                    lastRebuild = tick;
                }
                // 每 12 分钟主动重解析一次直链
                if (tick - lastResolveTs > 720_000L) { String cp = 当前分享链接; if (cp != null) 准备直链(cp, true); lastResolveTs = tick; }
            }

            // 每 500ms 采样一次实际速度
            if (tick - lastSpeedTs >= 500) {
                最近实际速度 = (current - lastSpeedBytes) * 1000L / Math.max(1L, tick - lastSpeedTs);
                lastSpeedBytes = current;
                lastSpeedTs = tick;
            }

            // 显示速度取指数平滑值
            if (tick - lastUi >= 400) {
                long sinceEma = tick - emaTs;
                if (emaTs == 0) {
                    emaBytes = current;
                    emaTs = tick;
                } else if (sinceEma >= 250) {
                    double inst = (current - emaBytes) * 1000.0 / sinceEma;
                    if (inst < 0) inst = 0;
                    if (emaSpeed <= 0) emaSpeed = inst;
                    else emaSpeed = emaSpeed * 0.45 + inst * 0.55;
                    emaBytes = current;
                    emaTs = tick;
                }
                double speed = emaSpeed > 0 ? emaSpeed : current / Math.max(0.001, (tick - startTime) / 1000.0);
                if (speed < 0) speed = 0;
                long doneBytes = finishedBytes + current;
                long totalBytes = sumTotal > 0 ? sumTotal : total;
                if (totalBytes <= 0) totalBytes = total;
                int percentInt = totalBytes > 0 ? (int) Math.floor(100L * doneBytes / totalBytes) : 0;
                if (percentInt > 99) percentInt = 99;
                final String fPercent = percentInt + "%";
                final String fSize = sizeText(doneBytes) + " / " + sizeText(totalBytes);
                final String fRight = speedText(speed) + " · 剩余 " + etaText(speed > 1024 ? (totalBytes - doneBytes) / speed : 0);
                UI.runUi(() -> listener.onProgress(pkgName, fPercent, fSize, fRight));
                lastUi = tick;
            }

            if (finishedSegs >= N) {
                // 提示正在合并
                final long mergedBytes = current;
                UI.runUi(() -> listener.onProgress(pkgName, "99%",
                        sizeText(finishedBytes + mergedBytes) + " / " + sizeText(sumTotal > 0 ? sumTotal : total),
                        "正在合并分片…"));
                long free = freeSpace(new File(partPath).getParent());
                if (free > 0 && free < total) { failReason = "存储空间不足，无法合并分片"; break; }
                success = 合并分片(partPath, total, N) && archive(partPath, finalPath, total);
                break;
            }
            if (failedSegs.get() > 0) { failReason = "网络波动（" + failedSegs.get() + " 个分片重试失败）"; break; }
            if (reject429.get() > 40 && current < total / 20) { failReason = "服务器限流中（1 小时内直链请求额度可能已用尽），请约 1 小时后再试"; break; }
            if (tick - lastProgressTs > MAX_NO_PROGRESS) { failReason = "长时间无响应"; break; }
            if (tick - startTime > MAX_TOTAL_MS) { failReason = "超出最大时长"; break; }
            sleep(200);
        }

        if (success) {
            for (int i = 0; i < N; i++) { del(partPath + ".s" + i); del(partPath + ".p" + i); }
            del(partPath + ".plan");
            UI.runUi(() -> {
                if (isLast) { listener.onComplete(pkgName); listener.onClearLock(lockIdx); }
                else nextPkg.run();
            });
        } else {
            // 不再领新片，等在下的分片退出后再报失败，免得续传时新旧线程同写分片文件
            nextClaim.set(N);
            while (active.get() > 0) sleep(200);
            final String msg = (failReason != null ? failReason : "未完成") + "（进度已保留，再次点击自动续传）";
            UI.runUi(() -> { listener.onFail(pkgName, msg); listener.onClearLock(lockIdx); });
        }
    }

    // ==================== 无 Range 的顺序流下载 ====================
    private static void runStream(String shareUrl, String partPath, String finalPath,
                                  long expected, String pkgName, int lockIdx,
                                  long finishedBytes, long sumTotal, String sub,
                                  Listener listener, Runnable nextPkg) {
        EX.execute(() -> {
            long expectedLen = expected;
            long existing = fileLen(partPath);
            if (expectedLen > 0 && existing >= expectedLen) { del(partPath); existing = 0; }

            final long startTime = now();
            int attempt = 0;

            boolean ok = false;
            String err = null;

            while (expectedLen <= 0 || existing < expectedLen) {
                Net.响应 resp = null;
                try {
                   if (existing > 0) {
                        resp = Net.打开(实际地址(shareUrl), existing, expectedLen > 0 ? expectedLen - 1 : null);
                    } else {
                        resp = Net.打开(实际地址(shareUrl), null, null);
                    }
                    int code = resp.状态码();
                   if (code != 200 && code != 206) {
                        // 416：续传起点越界，清掉重下
                        if (code == 416) { del(partPath); existing = 0; }
                        if (code == 403 || code == 401 || code == 410 || code == 400) 准备直链(shareUrl, true);
                        if (code == 429 || code == 503) { 暂停至 = now() + 限流静默期; Net.限流降级(); }
                        if (resp != null) try { resp.close(); } catch (Throwable ignored) {}
                       throw new Exception("HTTP " + code);
                    }
                    // 服务器忽略 Range 返回整个文件：从头重写
                    if (code == 200 && existing > 0) { del(partPath); existing = 0; }
                    // 记下重定向后的最终地址
                    if (!真实地址.containsKey(shareUrl)) {
                        try { String fu = resp.最终地址(); if (fu != null && !fu.equals(shareUrl)) 真实地址.put(shareUrl, fu); } catch (Throwable ignored) {}
                    }

                    InputStream in = resp.流();
                    RandomAccessFile out = new RandomAccessFile(partPath, "rw");
                    byte[] buf = new byte[BUF_SIZE];
                    long produced = existing;
                    long lastUi = 0;
                    int n;
                    out.seek(produced);
                    try {
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            produced += n;
                            if (expectedLen > 0 && produced >= expectedLen) break;
                            long tick = now();
                            if (tick - lastUi >= 400) {
                                double speed = (produced - existing) / Math.max(0.001, (tick - startTime) / 1000.0);
                                if (speed < 0) speed = 0;
                                final long finished = finishedBytes + produced;
                                long denom = sumTotal > 0 ? sumTotal : (expectedLen > 0 ? expectedLen : produced);
                                String pct, szL, spE;
                                if (denom > 0) {
                                    int percent = (int) Math.floor(100L * finished / denom);
                                    if (percent > 99) percent = 99;
                                    pct = percent + "%";
                                    szL = sizeText(finished) + " / " + sizeText(denom);
                                    spE = speedText(speed) + " · 剩余 " + etaText(speed > 1024 ? (denom - finished) / speed : 0);
                                } else { pct = "--"; szL = sizeText(produced); spE = speedText(speed) + sub; }
                                UI.runUi(() -> listener.onProgress(pkgName, pct, szL, spE));
                                lastUi = tick;
                            }
                        }
                    } finally {
                        try { in.close(); } catch (Throwable ignored) {}
                        try { resp.close(); } catch (Throwable ignored) {}
                        try { out.close(); } catch (Throwable ignored) {}
                    }
                    // 写完后长度不足视为连接中断
                    if (expectedLen > 0 && fileLen(partPath) < expectedLen) throw new Exception("连接中断");
                    ok = true;
                    break;
                } catch (Throwable t) {
                    if (resp != null) try { resp.close(); } catch (Throwable ignored) {}
                }
                attempt++;
                if (attempt >= MAX_ATTEMPT) { err = "网络中断"; break; }
                long wait = Math.min(4000, attempt * 200);
                if (now() < 暂停至) wait = Math.max(wait, 限流静默期 * 10);
                sleep(wait);
                existing = fileLen(partPath);
            }

            if (!ok && expectedLen > 0 && fileLen(partPath) >= expectedLen) ok = true;
            // 无法预知总大小：有数据即算完成
            if (!ok && expectedLen <= 0 && fileLen(partPath) > 0) ok = true;

            // 长度未知时以实际文件长度归档
            if (expectedLen <= 0) expectedLen = fileLen(partPath);

            boolean archived = ok && expectedLen > 0
                    ? archive(partPath, finalPath, expectedLen) : ok;
            del(partPath + ".plan");

            final String fErr = err;
            UI.runUi(() -> {
                if (archived) {
                    if (nextPkg != null) nextPkg.run();
                    else { listener.onComplete(pkgName); listener.onClearLock(lockIdx); }
                } else {
                    listener.onFail(pkgName, (fErr != null ? fErr : "未完成") + "（进度已保留，再次点击自动续传）");
                    listener.onClearLock(lockIdx);
                }
            });
        });
    }

    // ==================== 进度条样式 ====================
    public static void styleProgress(ProgressBar bar) {
        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(0xFFE0E0E0);
            bg.setCornerRadius(UI.dp(7f));

            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.RECTANGLE);
            fill.setColor(0xFFFF8C00);
            fill.setCornerRadius(UI.dp(8f));

            LayerDrawable progress = new LayerDrawable(new Drawable[]{bg, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
            progress.setId(0, android.R.id.background);
            progress.setId(1, android.R.id.progress);
            bar.setProgressDrawable(progress);
        } catch (Throwable ignored) {}
    }

    /** 进度条样式，填充色可指定 */
    public static void styleProgress(ProgressBar bar, int color) {
        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(0xFFE0E0E0);
            bg.setCornerRadius(UI.dp(7f));

            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.RECTANGLE);
            fill.setColor(color);
            fill.setCornerRadius(UI.dp(8f));

            LayerDrawable progress = new LayerDrawable(new Drawable[]{bg, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
            progress.setId(0, android.R.id.background);
            progress.setId(1, android.R.id.progress);
            bar.setProgressDrawable(progress);
        } catch (Throwable ignored) {}
    }


    private Downloader() {}
}
