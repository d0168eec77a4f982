/*
 * Identity of a file as a value: ResourcesFactory.fromStat fills it from a StructStat, and two
 * instances are equal only when all four fields match, so a file whose inode, size or time changed
 * compares unequal.
 */
package archive.api.model;

import java.util.Objects;

/** Identifies a file by device, inode, size and modification time. */
public final class ArchiveInfo {
    public final long device;
    public final long inode;
    public final long size;
    public final long modifiedTime;

    public ArchiveInfo(long device, long inode, long size, long modifiedTime) {
        this.device = device;
        this.inode = inode;
        this.size = size;
        this.modifiedTime = modifiedTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArchiveInfo)) return false;
        ArchiveInfo o = (ArchiveInfo) other;
        return device == o.device && inode == o.inode && size == o.size && modifiedTime == o.modifiedTime;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike.
        return Objects.hash(device, inode, size, modifiedTime);
    }
}
