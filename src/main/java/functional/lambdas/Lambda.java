package functional.lambdas;

import android.content.res.Resources;

/** Base of function objects of Resources; arity is the number of arguments the function takes. */
public abstract class Lambda {
    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    public abstract Object resolve(Resources it);

    public Object apply(Object value) {
        return resolve((Resources) value);
    }
}
