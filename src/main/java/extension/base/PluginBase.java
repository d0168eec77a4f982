/*
 * Subclass of ShadowBase that declares no members, so it behaves exactly like ShadowBase.
 */
package extension.base;

import framework.bases.ShadowBase;

public class PluginBase extends ShadowBase {
}
