/*
 * Opens the zip once in the constructor, records its entry names in the archive's own order, then
 * closes it, so an instance holds names but no open file. A file that cannot be read or is not a
 * zip throws IOException, and no instance results.
 */
package archivefile.reader;

import archiveoptions.ArchiveOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A zip archive such as an APK; its entry names are read when it is opened. */
public final class ArchiveFile {
    public final File file;
    public final ArchiveOptions options;
    public final List<String> entryNames;

    public ArchiveFile(File file, ArchiveOptions options) throws IOException {
        this.file = file;
        this.options = options;
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        // The backing list is held nowhere else, so the names stay fixed.
        this.entryNames = Collections.unmodifiableList(names);
    }
}
