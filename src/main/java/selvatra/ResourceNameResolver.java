package selvatra;

import android.content.res.Resources;

import functional.lambdas.Lambda;

import functions.Function;

import kotlin.jvm.internal.Intrinsics;

/**
 * Looks up the entry name of {@link #resId} in the given resources.
 */
public final class ResourceNameResolver extends Lambda implements Function {
    public final int resId;

    @Override
    public final String resolve(Resources it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Returns only the entry part, e.g. "icon" for a drawable named icon. An unknown id throws
        // Resources.NotFoundException.
        return it.getResourceEntryName(resId);
    }

    public ResourceNameResolver(int resId) {
        super(1);
        this.resId = resId;
    }
}
