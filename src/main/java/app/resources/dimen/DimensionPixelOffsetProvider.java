package app.resources.dimen;

import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class DimensionPixelOffsetProvider extends Lambda<Integer> implements Function1<Resources, Integer> {
    /**
     * Dimension resource id, resolved against whichever Resources is passed to each call.
     */
    public final int id;

    public DimensionPixelOffsetProvider(int id) {
        super(1);
        this.id = id;
    }

    @Override
    public final Integer invoke(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        // The pixel offset is truncated to an int rather than rounded, and boxed because invoke
        // returns Integer.
        return Integer.valueOf(resources.getDimensionPixelOffset(this.id));
    }
}
