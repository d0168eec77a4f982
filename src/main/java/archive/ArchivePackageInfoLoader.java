package archive;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import kotlin.jvm.functions.Function0;

public final class ArchivePackageInfoLoader extends Lambda implements Function0 {
    public final PackageManager packageManager;
    public final String archiveFilePath;

    public ArchivePackageInfoLoader(PackageManager packageManager, String archiveFilePath) {
        super(0);
        this.packageManager = packageManager;
        this.archiveFilePath = archiveFilePath;
    }

    @Override
    public final PackageInfo invoke() {
        // A null result means the archive could not be parsed, and it is turned into an
        // IOException.
        PackageInfo packageArchiveInfo = this.packageManager.getPackageArchiveInfo(this.archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (packageArchiveInfo != null) {
            return packageArchiveInfo;
        }
        // The checked IOException escapes invoke, which does not declare it. The throw keyword
        // only satisfies the compiler, because sneakyThrow never returns.
        throw sneakyThrow(new IOException(Intrinsics.stringPlus("Unable to parse package archive: ", this.archiveFilePath)));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
