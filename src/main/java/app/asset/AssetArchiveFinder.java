/*
 * Searches non-asset files opened through the AssetManager for one whose ArchiveInfo equals an
 * expected value. Each entry name is opened as a descriptor, stat'ed with Os.fstat and turned into
 * ArchiveInfo by ResourcesFactory. The result is kept only if ResourcesFactory also accepts the
 * descriptor's start offset and declared length, and the descriptor is closed either way. Missing
 * entries are skipped, and other failures propagate unchecked.
 */
package app.asset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.system.Os;
import android.system.StructStat;

import archive.api.model.ArchiveInfo;

import kotlin.jvm.internal.Intrinsics;

import factory.ResourcesFactory;

import java.io.FileNotFoundException;
import java.util.List;

import kotlin.io.CloseableKt;

public final class AssetArchiveFinder {
    public final AssetManager assetManager;

    public AssetArchiveFinder(AssetManager assetManager) {
        Intrinsics.checkNotNullParameter(assetManager, "assetManager");
        this.assetManager = assetManager;
    }

    /** Returns the archive of the first entry that equals the expected one, or null. */
    public final ArchiveInfo findArchive(List<String> entryNames, ArchiveInfo expectedArchive) {
        try {
            Intrinsics.checkNotNullParameter(entryNames, "entryNames");
            Intrinsics.checkNotNullParameter(expectedArchive, "expectedArchive");
            for (String entryName : entryNames) {
                ArchiveInfo archiveInfo;
                try {
                    // An absent name throws FileNotFoundException, caught below so the loop moves
                    // on; any other open failure reaches the outer catch.
                    AssetFileDescriptor descriptor = assetManager.openNonAssetFd(entryName);
                    boolean inRange;
                    try {
                        ResourcesFactory factory = ResourcesFactory.INSTANCE;
                        StructStat stat = Os.fstat(descriptor.getFileDescriptor());
                        Intrinsics.checkNotNullExpressionValue(stat, "fstat(descriptor.fileDescriptor)");
                        // The stat covers the whole file behind the descriptor, so the entry's own
                        // offset and declared length are checked separately.
                        archiveInfo = ResourcesFactory.fromStat(factory, stat);
                        inRange = ResourcesFactory.matchesRange(factory, archiveInfo,
                                descriptor.getStartOffset(), descriptor.getDeclaredLength());
                    } catch (Throwable exception) {
                        // close the descriptor without hiding the original failure
                        CloseableKt.closeFinally(descriptor, exception);
                        throw exception;
                    }
                    // Since expectedArchive is non-null, a nulled result never passes areEqual,
                    // and the loop continues.
                    if (!inRange) {
                        archiveInfo = null;
                    }
                    // On the normal path it is closed with no cause, and on failure by the catch
                    // above, so each opened descriptor is closed once.
                    CloseableKt.closeFinally(descriptor, null);
                } catch (FileNotFoundException exception) {
                    // missing entry: try the next one
                    continue;
                }

                // found it
                if (Intrinsics.areEqual(archiveInfo, expectedArchive)) {
                    return archiveInfo;
                }
            }

            // Reached when the list is empty or no entry matched.
            return null;
        } catch (Throwable exception) {
            // Checked failures such as I/O or fstat errors leave through here undeclared;
            // sneakyThrow never returns, so the throw only satisfies the compiler.
            throw sneakyThrow(exception);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable is rethrown as-is, neither wrapped
     * nor declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
