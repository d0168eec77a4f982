/*
 * Immutable value that identifies an archive by its canonical file, length, last-modified time and
 * a digest string, so two archives can be compared on all four at once. The constructor and copy
 * both reject a null file or digest. equals and hashCode cover all four fields. copy$default
 * builds a changed copy: it fills each field whose mask bit is set from an existing instance, then
 * hands the merged values to copy.
 */
package archive;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class ArchiveIdentity {
    public final File canonicalFile;
    public final String digest;
    public final long length;
    public final long lastModified;

    /* Bit i of mask set means the i-th argument is taken from the given identity. */
    public static ArchiveIdentity copy$default(ArchiveIdentity identity, File canonicalFile, long length, long lastModified, String digest, int mask, Object marker) {
        // For example, mask 9 (1 + 8) keeps the file and digest of the given identity and uses the
        // passed length and lastModified.
        if ((mask & 1) != 0) {
            canonicalFile = identity.canonicalFile;
        }
        if ((mask & 2) != 0) {
            length = identity.length;
        }
        if ((mask & 4) != 0) {
            lastModified = identity.lastModified;
        }
        if ((mask & 8) != 0) {
            digest = identity.digest;
        }
        // Routing through copy means the merged file and digest still pass the null checks.
        return identity.copy(canonicalFile, length, lastModified, digest);
    }

    @Override
    public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ArchiveIdentity)) {
                return false;
            }
            var other = (ArchiveIdentity) object;
            // Fields are compared in constructor order, and the first one that differs makes the
            // two identities unequal.
            if (!Intrinsics.areEqual(canonicalFile, other.canonicalFile)) {
                return false;
            }
            if (length != other.length) {
                return false;
            }
            if (lastModified != other.lastModified) {
                return false;
            }
            if (!Intrinsics.areEqual(digest, other.digest)) {
                return false;
            }
            return true;
        }


    @Override
    public int hashCode() {
            // Each long is folded to an int by XORing its high and low halves. The sum equals
            // ((file * 31 + length) * 31 + lastModified) * 31 + digest, so equal identities always
            // get equal hashes.
            return digest.hashCode()
                    + ((((canonicalFile.hashCode() * 31) + (int) (length ^ (length >>> 32)))
                    * 31 + (int) (lastModified ^ (lastModified >>> 32))) * 31);
        }

    public final ArchiveIdentity copy(File canonicalFile, long length, long lastModified, String digest) {
        Intrinsics.checkNotNullParameter(canonicalFile, "canonicalFile");
        Intrinsics.checkNotNullParameter(digest, "digest");
        return new ArchiveIdentity(canonicalFile, length, lastModified, digest);
    }

    public ArchiveIdentity(File canonicalFile, long length, long lastModified, String digest) {
        Intrinsics.checkNotNullParameter(canonicalFile, "canonicalFile");
        Intrinsics.checkNotNullParameter(digest, "digest");
        this.canonicalFile = canonicalFile;
        this.length = length;
        this.lastModified = lastModified;
        this.digest = digest;
    }


    /**
     * component1 to component4 return the fields in constructor order: file, length, lastModified,
     * digest.
     */
    public final String component4() {
        return this.digest;
    }

    public final long getLastModified() {
        return this.lastModified;
    }

    public final String getDigest() {
        return this.digest;
    }

    public final File getCanonicalFile() {
        return this.canonicalFile;
    }

    public final long getLength() {
        return this.length;
    }

    public final File component1() {
        return this.canonicalFile;
    }

    @Override
    public String toString() {
        // Fields appear in constructor order, each with its name, and the digest is printed as is.
        return new StringBuilder().append("ArchiveIdentity(canonicalFile=").append(this.canonicalFile).append(", length=")
                .append(this.length).append(", lastModified=").append(this.lastModified)
                .append(", digest=").append(this.digest).append(')').toString();
    }

    public final long component2() {
        return this.length;
    }

    public final long component3() {
        return this.lastModified;
    }
}
