package yy.pak1314;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 引用表 —— 需要跨函数 / 回调访问的对象都存到这里，用字符串作 key 取。
 */
public final class Globals {

    /**
     * A plain HashMap. Only the snapshot and restore methods lock it, and they lock on the map
     * itself.
     */
    private static final Map<String, Object> entries = new HashMap<String, Object>();

    private Globals() {
    }

    /** 按 key 存入变量 */
    public static void put(String key, Object value) {
        entries.put(key, value);
    }

    /** 按 key 移除变量 */
    public static void clear(String key) {
        entries.remove(key);
    }

    /** 是否存在该 key */
    public static boolean has(String key) {
        return entries.containsKey(key);
    }

    /** 按 key 取变量；未存在返回 null */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        // The cast is unchecked. A value of the wrong type fails with ClassCastException where the
        // caller assigns it.
        return (T) entries.get(key);
    }

    /** 便捷：按 key 取变量，必须是 View 类型；类型不匹配返回 null */
    public static View view(String key) {
        Object v = entries.get(key);
        // instanceof is false for null, so a missing key and a wrong type both return null.
        return v instanceof View ? (View) v : null;
    }

    /** 便捷：按 key 取变量，必须是 ViewGroup 类型；类型不匹配返回 null */
    public static ViewGroup group(String key) {
        Object v = entries.get(key);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /** 便捷：按 key 取变量，必须是 IOSSwitch 类型；类型不匹配返回 null */
    public static IOSSwitch sw(String key) {
        Object v = entries.get(key);
        return v instanceof IOSSwitch ? (IOSSwitch) v : null;
    }

    /**
     * 获取当前全部内容的快照
     */
    public static Map<String, Object> 快照() {
        synchronized (entries) {
            // The map is copied, so later put and clear calls don't change the snapshot. The
            // values themselves are shared.
            return new HashMap<String, Object>(entries);
        }
    }

    /**
     * 用快照替换当前全部内容
     */
    public static void 恢复(Map<String, Object> snapshot) {
        // A null snapshot leaves the content unchanged.
        if (snapshot == null) return;
        synchronized (entries) {
            // The content is fully replaced. Keys that are not in the snapshot are removed.
            entries.clear();
            entries.putAll(snapshot);
        }
    }
}
