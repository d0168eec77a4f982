/*
 * Pairs a file with a hash string, both fixed at construction.
 */
package app.files;

import java.io.File;

public class FileHash {

    public final File file;
    public final String hash;

    public FileHash(File file, String hash) {
        this.file = file;
        this.hash = hash;
    }
}
