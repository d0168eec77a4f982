/*
 * A Kotlin one-argument function object that captures an attribute set and an array of attribute
 * ids. When invoked with a Resources instance, it returns the TypedArray from obtainAttributes.
 * The caller owns the returned TypedArray, which Android expects to be recycled after use.
 */
package styling.attributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Obtains the styled attributes of {@link #attributeSet} for {@link #attrs} from the given resources.
 */
public final class AttributeResolver extends Lambda<TypedArray> implements Function1<Resources, TypedArray> {
    public final AttributeSet attributeSet;
    public final int[] attrs;

    @Override
    public final TypedArray invoke(Resources it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.obtainAttributes(attributeSet, attrs);
    }

    public AttributeResolver(AttributeSet attributeSet, int[] attrs) {
        super(1);
        this.attributeSet = attributeSet;
        this.attrs = attrs;
    }
}
