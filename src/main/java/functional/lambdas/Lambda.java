package functional.lambdas;

/** Base of function objects; arity is the number of arguments the function takes. */
public abstract class Lambda {
    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }
}
