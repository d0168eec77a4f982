package functions;

import android.content.res.Resources;

/** A function of one argument; apply is the untyped entry point that sequences call. */
public interface Function {
    Object resolve(Resources it);

    default Object apply(Object value) {
        return resolve((Resources) value);
    }
}
