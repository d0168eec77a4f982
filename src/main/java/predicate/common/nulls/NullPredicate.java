package predicate.common.nulls;

import functional.base.Lambda;

import functional.Function;

public final class NullPredicate extends Lambda implements Function {
    public static final NullPredicate INSTANCE = new NullPredicate();

    public NullPredicate() {
        super(1);
    }

    @Override
    public final Object apply(Object value) {
        // A boxed Boolean, true only for a null argument.
        return Boolean.valueOf(value == null);
    }
}
