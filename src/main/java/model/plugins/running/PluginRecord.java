/*
 * Immutable pairing of a plugin key with a pid, both set once.
 */
package model.plugins.running;

public final class PluginRecord {
    public final String pluginKey;
    public final int pid;

    public PluginRecord(String pluginKey, int pid) {
        this.pluginKey = pluginKey;
        this.pid = pid;
    }
}
