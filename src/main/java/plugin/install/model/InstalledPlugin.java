/*
 * A mutable holder whose one field, pluginKey, stays null until assigned.
 */
package plugin.install.model;

public class InstalledPlugin {
    public String pluginKey;
}
