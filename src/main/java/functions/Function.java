package functions;

/** A function of one argument; apply is the untyped entry point that sequences call. */
public interface Function {
    Object apply(Object value);
}
