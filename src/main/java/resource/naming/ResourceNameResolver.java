package resource.naming;

import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Looks up the entry name of {@link #resId} in the given resources.
 */
public final class ResourceNameResolver extends Lambda<String> implements Function1<Resources, String> {
    public final int resId;

    @Override
    public final String invoke(Resources it) {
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
