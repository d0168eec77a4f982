/*
 * Checked base exception, with no members, that PluginLookupException extends.
 */
package plugin.errors.base;

public class PluginException extends Exception {
}
