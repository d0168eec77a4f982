package factory;

import android.system.StructStat;

import archive.api.model.ArchiveInfo;

/** Builds archive identities from file status and checks entry ranges against them. */
public final class ResourcesFactory {
    public static final ResourcesFactory INSTANCE = new ResourcesFactory();

    private ResourcesFactory() {
    }

    public static ArchiveInfo fromStat(ResourcesFactory factory, StructStat stat) {
        return new ArchiveInfo(stat.st_dev, stat.st_ino, stat.st_size, stat.st_mtime);
    }

    /** True when the range [offset, offset + length) lies inside the archive. */
    public static boolean matchesRange(ResourcesFactory factory, ArchiveInfo archive, long offset, long length) {
        return offset >= 0 && length >= 0 && offset + length <= archive.size;
    }
}
