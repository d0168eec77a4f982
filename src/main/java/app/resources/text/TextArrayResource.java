package app.resources.text;

import android.content.res.Resources;

import cblol.ifoif.vxcox;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

public final class TextArrayResource extends vxcox implements sbjnt<Resources, CharSequence[]> {

    /**
     * Resource id read on every call; the Resources passed in decides which configuration's values
     * come back.
     */
    public final int $id;

    public TextArrayResource(int id) {
        super(1);
        $id = id;
    }

    @Override
    public final CharSequence[] toogij(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        // getTextArray keeps styled text, unlike getStringArray; an unknown id makes Resources
        // throw NotFoundException.
        return resources.getTextArray($id);
    }
}
