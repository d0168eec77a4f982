/*
 * Kotlin Function1 that captures a resource name, a target TypedValue and a reference flag, then
 * fills that TypedValue when invoked with a Resources.
 */
package resourcevalue;

import kotlin.Unit;

import android.content.res.Resources;
import android.util.TypedValue;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

/**
 * Reads a named resource value into the given TypedValue via resources.getValue.
 */
public final class ResourceValueLambda extends Lambda implements Function1 {
    public final String name;
    public final TypedValue outValue;
    public final boolean resolveRefs;

    public ResourceValueLambda(String name, TypedValue outValue, boolean resolveRefs) {
        super(1);
        this.name = name;
        this.outValue = outValue;
        this.resolveRefs = resolveRefs;
    }

    /**
     * Writes into the outValue captured at construction, so each call overwrites what the previous
     * call stored there.
     */
    public final void readValue(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "");
        resources.getValue(this.name, this.outValue, this.resolveRefs);
    }

    @Override
    public Object invoke(Object p1) {
        // The argument must be a Resources; any other type fails the cast with ClassCastException.
        readValue((Resources) p1);
        return Unit.INSTANCE;
    }
}
