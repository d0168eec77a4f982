/*
 * A final ServerSocket created unbound through the no-argument superclass constructor.
 */
package app.net.socket;

import java.io.IOException;
import java.net.ServerSocket;

/**
 *
 * 空构造函数
 *
 */
public final class LocalServerSocket extends ServerSocket {

    public LocalServerSocket() throws IOException {
        super();
    }
}
