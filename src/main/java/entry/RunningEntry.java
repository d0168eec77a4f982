package entry;

/** A plugin running in the process pid. */
public final class RunningEntry {
    public final int pid;
    public final String pluginKey;

    public RunningEntry(int pid, String pluginKey) {
        this.pid = pid;
        this.pluginKey = pluginKey;
    }
}
