/*
 * Declares PluginConfig as a PluginException subclass that adds no members.
 */
package app.config.base;

import plugin.errors.base.PluginException;

public class PluginConfig extends PluginException {
}
