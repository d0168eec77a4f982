/*
 * Function object that, invoked with a Resources instance, returns the text array for the stored
 * id, keeping any styling the array's strings carry.
 */
package app.resources.text;

import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class TextArrayResource extends Lambda<CharSequence[]> implements Function1<Resources, CharSequence[]> {

    public final int id;

    public TextArrayResource(int id) {
        super(1);
        this.id = id;
    }

    @Override
    public final CharSequence[] invoke(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        return resources.getTextArray(id);
    }
}
