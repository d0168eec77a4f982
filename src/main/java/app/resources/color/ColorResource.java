package app.resources.color;

import android.content.res.Resources;

import cblol.ifoif.vxcox;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

public final class ColorResource extends vxcox implements sbjnt<Resources, Integer> {

    public final int $id;

    public ColorResource(int id) {
        super(1);
        $id = id;
    }

    @Override
    public final Integer toogij(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        // Returns packed ARGB; this overload uses no theme and is deprecated on newer platforms.
        return resources.getColor($id);
    }
}
