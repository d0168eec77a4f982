package app.plugin.registry;

import android.content.Context;
import android.content.SharedPreferences;

import com.lark.shadow.black.BlackShadow;

/** The running plugin of each process slot, as "pid:pluginKey", kept in the host's preferences. */
public final class PluginRegistry {
    private PluginRegistry() {
    }

    private static SharedPreferences prefs() {
        return BlackShadow.getContext().getSharedPreferences("plugin_registry", Context.MODE_PRIVATE);
    }

    /** Null when the slot is empty. */
    public static String getRunningValue(int index) {
        return prefs().getString("running_" + index, null);
    }

    public static void clearRunningSlot(int index) {
        prefs().edit().remove("running_" + index).commit();
    }
}
