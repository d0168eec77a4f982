/*
 * Subclass of BaseProxy that adds no members of its own.
 */
package app.plugin.proxy;

import proxy.base.BaseProxy;

public class PluginProxy extends BaseProxy {

}
