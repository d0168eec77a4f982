package functional;

import android.content.res.Resources;

/** A function of one argument. */
public interface Function extends functions.Function {
    @Override
    Object apply(Object value);

    @Override
    default Object resolve(Resources it) {
        return apply(it);
    }
}
