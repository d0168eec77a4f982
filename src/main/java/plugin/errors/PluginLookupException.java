/*
 * A checked PluginException subtype with no members of its own.
 */
package plugin.errors;

import plugin.errors.base.PluginException;

public class PluginLookupException extends PluginException {
}
