package qpytn.iqnlz;

import java.io.Closeable;

public final class wsnlo {
    private wsnlo() {
    }

    /**
     * Closes the closeable. With a cause, a failure to close is added to it as suppressed instead
     * of being thrown.
     */
    public static void bckuma(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) throw sneakyThrow(closeFailure);
            cause.addSuppressed(closeFailure);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
