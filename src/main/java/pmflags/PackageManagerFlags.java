package pmflags;

import android.content.pm.PackageManager;

public final class PackageManagerFlags {
    private PackageManagerFlags() {
    }

    /** The flags for reading an archive's package info: its activities (API 33+). */
    public static PackageManager.PackageInfoFlags archiveInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES);
    }
}
