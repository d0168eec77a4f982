/*
 * Single shared function that reports whether its argument is null, returning the answer as a
 * boxed Boolean.
 */
package predicate.common.nulls;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

public final class NullPredicate extends Lambda implements Function1 {
    public static final NullPredicate INSTANCE = new NullPredicate();

    public NullPredicate() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        // Any non-null value, even an empty string or zero, gives false.
        return Boolean.valueOf(value == null);
    }
}
