package config.naming.processnames;

import com.lark.shadow.black.BlackShadow;

public final class PluginProcessNames {
    private PluginProcessNames() {
    }

    /** The process that runs the plugin of slot index: the host package, ":plugin" and the index. */
    public static String pluginProcessName(int index) {
        return BlackShadow.getContext().getPackageName() + ":plugin" + index;
    }
}
