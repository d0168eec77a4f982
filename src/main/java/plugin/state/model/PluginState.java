/*
 * Mutable holder for plugin state: installed plugins, integer slots keyed by string, names wanted
 * running and a string map, tagged with schema version 1.
 */
package plugin.state.model;

import plugin.install.model.InstalledPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginState {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public int schemaVersion = 1;
    public List<InstalledPlugin> installed = new ArrayList();
    public Map<String, Integer> slotAssign = new HashMap();
    public List<String> desiredRunning = new ArrayList();
    public Map<String, String> kv = new HashMap();

    /**
     * Linear scan that returns the first installed entry whose pluginKey equals key, skipping null
     * keys; no match gives null.
     */
    public InstalledPlugin findInstalledByKey(String key) {
        for (InstalledPlugin it : this.installed) {
            String pluginKey = it.pluginKey;
            if (pluginKey != null && pluginKey.equals(key)) {
                return it;
            }
        }
        return null;
    }
}
