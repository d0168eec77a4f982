/*
 * Pairs a file lock with the output stream it guards, so closing releases the lock and then closes
 * the stream.
 */
package locking;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public final class LockedOutput implements Closeable {
	public final FileLock lock;
	public final FileOutputStream output;

	@Override
	public final void close() throws IOException {
		try {
			lock.release();
		} finally {
			output.close();
		}
	}

	public LockedOutput(FileLock lock, FileOutputStream output) {
		this.lock = lock;
		this.output = output;
	}
}
