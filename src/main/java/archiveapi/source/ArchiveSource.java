package archiveapi.source;

import java.util.List;

public interface ArchiveSource {
    /** Names of the archive's entries that its filter accepts. */
    List<String> entryNames();
}
