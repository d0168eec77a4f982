/*
 * A Resources over the plugin's assets, display metrics and configuration in which getText(int)
 * and getValue retry on host when the plugin throws NotFoundException. If host lacks the id too,
 * host's NotFoundException reaches the caller.
 */
package mergedresources;

import android.content.res.Resources;
import android.util.TypedValue;

/** The plugin's resources, with the host's for values that the plugin lacks. */
public class MergedResources extends Resources {
    public final Resources host;

    @SuppressWarnings("deprecation")
    public MergedResources(Resources plugin, Resources host) {
        // Methods not overridden here have no host fallback of their own.
        super(plugin.getAssets(), plugin.getDisplayMetrics(), plugin.getConfiguration());
        this.host = host;
    }

    @Override
    public CharSequence getText(int id) {
        try {
            return super.getText(id);
        } catch (NotFoundException e) {
            return host.getText(id);
        }
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        try {
            super.getValue(id, outValue, resolveRefs);
        } catch (NotFoundException e) {
            host.getValue(id, outValue, resolveRefs);
        }
    }
}
