package codec.error.syntax;

/** A value that does not have the expected form. */
public class ValueSyntaxException extends RuntimeException {
    public ValueSyntaxException(Throwable cause) {
        super(cause);
    }
}
