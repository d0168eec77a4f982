/*
 * Dex class loader for an APK path that keeps that path in a field, readable through the static
 * getApkPath.
 */
package plugin.loader;

import dalvik.system.BaseDexClassLoader;

import java.io.File;

public class ApkClassLoader extends BaseDexClassLoader {
    public String apkPath;

    public ApkClassLoader(String apkPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        // A null optimized directory is handed to the superclass as a null File instead of being
        // wrapped.
        super(apkPath, optimizedDirectory == null ? null : new File(optimizedDirectory), librarySearchPath, parent);
        this.apkPath = apkPath;
    }

    public static String getApkPath(ApkClassLoader loader) {
        return loader.apkPath;
    }
}
