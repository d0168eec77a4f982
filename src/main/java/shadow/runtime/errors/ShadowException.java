/*
 * Unchecked exception offering message-only, message-and-cause and cause-only constructors, so
 * callers need not declare it.
 */
package shadow.runtime.errors;

public class ShadowException extends RuntimeException {

    public ShadowException(String s) {
        super(s);
    }

    public ShadowException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShadowException(Throwable cause) {
        super(cause);
    }
}
