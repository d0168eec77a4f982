/*
 * Function object that reads the color with the stored resource id from whichever Resources it is
 * given; an unknown id makes getColor throw NotFoundException.
 */
package app.resources.color;

import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class ColorResource extends Lambda<Integer> implements Function1<Resources, Integer> {

    public final int id;

    public ColorResource(int id) {
        super(1);
        this.id = id;
    }

    @Override
    public final Integer invoke(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        return resources.getColor(id);
    }
}
