/*
 * Stores two song lists, starred and liked, as JSON arrays under separate keys in one
 * SharedPreferences file. Every read parses the stored string afresh, and every toggle reads,
 * edits and writes back the whole list, so there is no in-memory copy to keep in sync. Songs are
 * matched only by url, and entries with an empty url are dropped when read.
 */
package yy.pak1314;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏 / 点赞（SharedPreferences 存 JSON）。
 *
 * <p>收藏（星标）与点赞（心形）各存一份歌曲列表，按 {@code url} 去重，新加的排在最前。</p>
 *
 * <p>本类只认 {@link MusicPlayer.Song}，不依赖播放列表；
 * {@link #通知界面} 让播放器刷新收藏 / 点赞按钮。</p>
 */
public final class MusicFav {

    private MusicFav() { }

    private static final String 文件 = "yy_music_fav";
    private static final String 键_藏 = "fav";
    private static final String 键_赞 = "liked";

    /**
     * Returns null when App.get() gives none; 读 then returns an empty list and 写 skips the write.
     */
    private static SharedPreferences sp() {
        Context a = App.get();
        return a != null ? a.getSharedPreferences(文件, Context.MODE_PRIVATE) : null;
    }

    private static List<MusicPlayer.Song> 读(String key) {
        List<MusicPlayer.Song> r = new ArrayList<>();
        SharedPreferences sp = sp();
        if (sp == null) return r;
        try {
            // A missing key parses as an empty array, and a malformed string leaves the result
            // empty.
            JSONArray a = new JSONArray(sp.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                MusicPlayer.Song s = new MusicPlayer.Song();
                // The short keys n, a, u, p and l must match the ones 写 uses; absent fields read
                // back as empty strings.
                s.name = o.optString("n", "");
                s.artist = o.optString("a", "");
                s.url = o.optString("u", "");
                s.pic = o.optString("p", "");
                s.lrc = o.optString("l", "");
                if (!s.url.isEmpty()) r.add(s);
            }
        } catch (Throwable ignored) { }
        return r;
    }

    private static void 写(String key, List<MusicPlayer.Song> list) {
        SharedPreferences sp = sp();
        if (sp == null) return;
        try {
            JSONArray a = new JSONArray();
            for (MusicPlayer.Song s : list) {
                JSONObject o = new JSONObject();
                o.put("n", s.name); o.put("a", s.artist); o.put("u", s.url);
                o.put("p", s.pic);  o.put("l", s.lrc);
                a.put(o);
            }
            // apply writes to disk later but updates the in-memory preferences at once, so an
            // immediate 读 sees the new list.
            sp.edit().putString(key, a.toString()).apply();
        } catch (Throwable ignored) { }
    }

    /** 点赞列表（新赞在前）。 */
    public static List<MusicPlayer.Song> 取点赞() { return 读(键_赞); }
    /** 收藏列表（新藏在前）。 */
    public static List<MusicPlayer.Song> 取收藏() { return 读(键_藏); }

    public static boolean 是否点赞(String url) {
        if (url == null || url.isEmpty()) return false;
        for (MusicPlayer.Song s : 取点赞()) if (url.equals(s.url)) return true;
        return false;
    }

    public static boolean 是否收藏(String url) {
        if (url == null || url.isEmpty()) return false;
        for (MusicPlayer.Song s : 取收藏()) if (url.equals(s.url)) return true;
        return false;
    }

    /** 读出列表并去掉该 url 的歌。 */
    private static List<MusicPlayer.Song> 取(String key, String url) {
        List<MusicPlayer.Song> list = 读(key);
        List<MusicPlayer.Song> r = new ArrayList<>();
        // Both callers reject a null or empty url first, so equals is never called on null here.
        for (MusicPlayer.Song s : list) if (!url.equals(s.url)) r.add(s);
        return r;
    }

    /** 切换点赞；返回切换后的新状态（true=已点赞）。 */
    public static boolean 切换点赞(MusicPlayer.Song s) {
        if (s == null || s.url == null || s.url.isEmpty()) return false;
        String url = s.url;
        // Trace: if not liked, the url is removed (nothing to remove), the song goes first and
        // true is returned; if already liked, the list without it is written and false is
        // returned.
        boolean was = 是否点赞(url);
        List<MusicPlayer.Song> list = 取(键_赞, url);
        if (!was) list.add(0, s);
        写(键_赞, list);
        return !was;
    }

    /** 切换收藏；返回切换后的新状态。 */
    public static boolean 切换收藏(MusicPlayer.Song s) {
        if (s == null || s.url == null || s.url.isEmpty()) return false;
        String url = s.url;
        boolean was = 是否收藏(url);
        List<MusicPlayer.Song> list = 取(键_藏, url);
        // Same toggle as 切换点赞, on the starred list; neither toggle calls 通知界面 itself.
        if (!was) list.add(0, s);
        写(键_藏, list);
        return !was;
    }

    /** 通知播放器刷新收藏 / 点赞按钮。 */
    public static void 通知界面() { MusicPlayer.刷新社交键(); }
}
