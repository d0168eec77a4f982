package zzeni.nlpjn;

import cblol.ifoif.vxcox;

/** Base of function objects that refer to a method: its owner class, name and JVM signature. */
public abstract class iaefb extends vxcox {
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;

    public iaefb(int arity, Class<?> owner, String name, String signature, int flags) {
        super(arity);
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }
}
