/*
 * Contract for looking up a plugin's LoadedClass by plugin name plus class name, by name alone, or
 * by id; each lookup may throw.
 */
package plugin.lookup.api;

import plugin.errors.PluginLookupException;

import loading.LoadedClass;

import failures.LoadException;

public interface PluginFinder {
    LoadedClass findPlugin(String pluginName, String className) throws PluginLookupException, LoadException;

    LoadedClass findPluginByName(String pluginName) throws PluginLookupException, LoadException;

    LoadedClass findPluginById(String pluginId) throws PluginLookupException, LoadException;
}
