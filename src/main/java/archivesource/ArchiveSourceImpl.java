/*
 * Lists an archive's entry names through an Action filter; each call walks ArchiveFile.entryNames
 * anew and keeps their order.
 */
package archivesource;

import archiveapi.source.ArchiveSource;

import archivefile.reader.ArchiveFile;

import archivefilter.action.Action;

import java.util.ArrayList;
import java.util.List;

/** The entries of an archive file that the filter accepts; a null filter accepts all. */
public final class ArchiveSourceImpl implements ArchiveSource {
    public final Action filter;
    public final String path;
    public final ArchiveFile archive;

    public ArchiveSourceImpl(Action filter, String path, ArchiveFile archive) {
        this.filter = filter;
        this.path = path;
        this.archive = archive;
    }

    @Override
    public List<String> entryNames() {
        // A fresh mutable list each call, so callers may change it without touching the archive.
        // Example: entries "a.xml" and "classes.dex", with a filter accepting only "classes.dex",
        // give ["classes.dex"].
        List<String> names = new ArrayList<>();
        for (String name : archive.entryNames) {
            if (filter == null || filter.accept(name)) names.add(name);
        }
        return names;
    }
}
