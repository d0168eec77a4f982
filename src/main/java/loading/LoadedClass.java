package loading;

/** Carries no state. */
public class LoadedClass {
}
