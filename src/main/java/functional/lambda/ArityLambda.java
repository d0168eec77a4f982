package functional.lambda;

/** Base of function objects; arity is the number of arguments the function takes. */
public abstract class ArityLambda {
    public final int arity;

    public ArityLambda(int arity) {
        this.arity = arity;
    }
}
