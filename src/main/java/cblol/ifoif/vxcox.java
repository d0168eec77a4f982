package cblol.ifoif;

/** Base of function objects; arity is the number of arguments the function takes. */
public abstract class vxcox {
    public final int arity;

    public vxcox(int arity) {
        this.arity = arity;
    }
}
