/*
 * Adds nothing to ProviderSupport and only gives that class another name.
 */
package provider.base;

import provider.core.ProviderSupport;

public class ProviderBase extends ProviderSupport {
}
