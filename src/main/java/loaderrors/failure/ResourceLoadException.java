package loaderrors.failure;

/** Resources could not be built; the message is the error code. */
public class ResourceLoadException extends RuntimeException {
    public ResourceLoadException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
