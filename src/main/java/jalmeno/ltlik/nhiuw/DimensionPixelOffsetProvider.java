package jalmeno.ltlik.nhiuw;

import android.content.res.Resources;

import cblol.ifoif.vxcox;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

public final class DimensionPixelOffsetProvider extends vxcox implements sbjnt<Resources, Integer> {
    /**
     * Dimension resource id, resolved against whichever Resources is passed to each call.
     */
    public final int $id;

    public DimensionPixelOffsetProvider(int id) {
        super(1);
        this.$id = id;
    }

    @Override
    public final Integer toogij(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        // The pixel offset is truncated to an int rather than rounded, and boxed because toogij
        // returns Integer.
        return Integer.valueOf(resources.getDimensionPixelOffset(this.$id));
    }
}
