package functional;

/** A function of one argument. */
public interface Function extends functions.Function {
}
