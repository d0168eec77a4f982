package archivefilter.action;

/** Chooses the entries of an archive. */
public interface Action {
    boolean accept(String entryName);
}
