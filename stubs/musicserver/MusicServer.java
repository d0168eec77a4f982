/*
 * Stand-in music server (stubs/): the real chart service is outside this project, so this small
 * HTTP server on 127.0.0.1 makes its own data and serves what the app's music player fetches:
 *   /chart.json     JSON list of songs {name, artist, url, pic, lrc}
 *   /audio/N.wav    a few seconds of a sine tone (16-bit mono PCM WAV), one pitch per song
 *   /cover/N.png    a solid-colour cover with a lighter disc, one colour per song
 *   /lrc/N.lrc      LRC lyrics timed to the audio
 * Run: java stubs/musicserver/MusicServer.java [PORT [SONGS]]   (defaults 8787 and 8 songs; the app's
 * default chart address, string music_chart_url, is http://127.0.0.1:8787/chart.json). Tests start it
 * in-process on a free port (it is on the test source path) and point SharedPreferences
 * yy_music/chart_url at it.
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class MusicServer {
    private static final String[][] 名曲 = {
            {"海边的风", "样例乐队"}, {"Blue Sky", "Test Band"}, {"blue Moon 夜行", "测试歌手"},
            {"山间小路", "样例乐队"}, {"Starlight", "Demo Singer"}, {"雨后 After Rain", "测试歌手"},
            {"晚安城市", "Demo Singer"}, {"纸飞机", "样例乐队"}};
    public static final int 秒数 = 6;

    private final HttpServer server;
    private final int 首数;

    /** port 0 picks a free port; songs beyond the named ones are called "练习曲 No.N". */
    public MusicServer(int port, int 首数) throws IOException {
        this.首数 = 首数;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::处理);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "music-stub"); t.setDaemon(true); return t; }));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String chartUrl() { return base() + "/chart.json"; }
    public void stop() { server.stop(0); }

    private String base() { return "http://127.0.0.1:" + port(); }

    public String 歌名(int i) { return i < 名曲.length ? 名曲[i][0] : "练习曲 No." + (i + 1); }
    public String 歌手(int i) { return i < 名曲.length ? 名曲[i][1] : "练习生"; }

    private void 处理(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        try {
            if (p.equals("/chart.json")) { 回(ex, 200, "application/json; charset=utf-8", 榜单().getBytes(StandardCharsets.UTF_8)); return; }
            String[] seg = p.split("/");
            if (seg.length == 3) {
                int i = Integer.parseInt(seg[2].substring(0, seg[2].indexOf('.')));
                if (i >= 0 && i < 首数) {
                    switch (seg[1]) {
                        case "audio": 回(ex, 200, "audio/wav", 音频(i)); return;
                        case "cover": 回(ex, 200, "image/png", 封面(i)); return;
                        case "lrc": 回(ex, 200, "text/plain; charset=utf-8", 歌词(i).getBytes(StandardCharsets.UTF_8)); return;
                    }
                }
            }
        } catch (RuntimeException ignored) { }
        回(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void 回(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    String 榜单() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 首数; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(歌名(i)).append("\",\"artist\":\"").append(歌手(i))
              .append("\",\"url\":\"").append(base()).append("/audio/").append(i).append(".wav")
              .append("\",\"pic\":\"").append(base()).append("/cover/").append(i).append(".png")
              .append("\",\"lrc\":\"").append(base()).append("/lrc/").append(i).append(".lrc\"}");
        }
        return sb.append(']').toString();
    }

    /** Timed lines; the chorus line carries two time tags, so a reader must sort by time. */
    public String 歌词(int i) {
        return "[ti:" + 歌名(i) + "]\n[ar:" + 歌手(i) + "]\n"
                + "[00:00.00]" + 歌名(i) + " - " + 歌手(i) + "\n"
                + "[00:01.50][00:04.50]副歌 · " + 歌名(i) + "\n"
                + "[00:03.00]第二句 · " + 歌名(i) + "\n"
                + "[00:05.20]尾声\n";
    }

    static byte[] 音频(int i) {
        int rate = 8000, n = rate * 秒数;
        double hz = 220 * Math.pow(2, (i % 12) / 12.0);
        ByteArrayOutputStream o = new ByteArrayOutputStream(44 + n * 2);
        o.writeBytes("RIFF".getBytes()); le(o, 36 + n * 2, 4); o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); le(o, rate, 4); le(o, rate * 2, 4); le(o, 2, 2); le(o, 16, 2);
        o.writeBytes("data".getBytes()); le(o, n * 2, 4);
        for (int k = 0; k < n; k++) {
            double fade = Math.min(1, Math.min(k, n - k) / (rate * 0.05));
            le(o, (int) (Math.sin(2 * Math.PI * hz * k / rate) * 8000 * fade), 2);
        }
        return o.toByteArray();
    }

    static byte[] 封面(int i) throws IOException {
        int s = 96;
        int[] 色 = {0xC0392B, 0x2E86C1, 0x28B463, 0x8E44AD, 0xD68910, 0x17A589, 0x566573, 0xCB4335};
        int bg = 色[i % 色.length], disc = bg | 0x808080;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < s; y++) {
            raw.write(0);
            for (int x = 0; x < s; x++) {
                int dx = x - s / 2, dy = y - s / 2;
                int c = dx * dx + dy * dy < (s / 4) * (s / 4) ? disc : bg;
                raw.write(c >> 16); raw.write(c >> 8); raw.write(c);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray()); d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be(ihdr, s); be(ihdr, s); ihdr.write(8); ihdr.write(2); ihdr.write(0); ihdr.write(0); ihdr.write(0);
        块(png, "IHDR", ihdr.toByteArray()); 块(png, "IDAT", z.toByteArray()); 块(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void 块(ByteArrayOutputStream o, String type, byte[] data) {
        be(o, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.writeBytes(t); o.writeBytes(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        be(o, (int) crc.getValue());
    }

    private static void be(ByteArrayOutputStream o, int v) { o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v); }
    private static void le(ByteArrayOutputStream o, int v, int bytes) { for (int k = 0; k < bytes; k++) o.write(v >>> (8 * k)); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        MusicServer m = new MusicServer(port, args.length > 1 ? Integer.parseInt(args[1]) : 名曲.length);
        System.out.println("Music stand-in server: " + m.chartUrl() + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
