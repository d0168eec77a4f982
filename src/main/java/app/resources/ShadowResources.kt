/*
 * Builds an Android Resources object for a plugin archive file by filling a blank ApplicationInfo
 * with the host's package name and uid and asking the host PackageManager for that application's
 * resources. loadArchiveResources first blocks until a task posted to the main looper has run,
 * then goes through initResources and loadResources. The API level picks one of two layouts. Above
 * MAX_API_FOR_MIX_RESOURCES the host paths are kept and the archive is appended as a shared
 * library. At or below it, the source dirs point at the archive and the result is wrapped with the
 * host resources in MergedResources. If the lookup throws NameNotFoundException, the archive's own
 * package info is parsed and used instead, unless provenance is required.
 */
package app.resources

import aliaskey.AliasKeyComputer
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import archiveapi.source.ArchiveSource
import archivefile.reader.ArchiveFile
import archivefilter.action.Action
import archiveoptions.ArchiveOptions
import archivesource.ArchiveSourceImpl
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import latchtask.LatchRunnable
import loaderrors.failure.ResourceLoadException
import mergedresources.MergedResources
import pmflags.PackageManagerFlags
import resfactory.ResourcesFactory
import resloader.compat.configured.ResourcesLoader
import shadowutils.ShadowUtils

/**
 * 构造插件的resources
 */
object ShadowResources {

    private const val ERROR_ALIAS_KEY_FAILED = "SHADOW_CONFIG_RESOURCES_ALIAS_KEY_FAILED"
    private const val ERROR_LOAD_FAILED = "SHADOW_CONFIG_RESOURCES_LOAD_FAILED"

    // Up to this API level the plugin resources are wrapped together with the host resources
    const val MAX_API_FOR_MIX_RESOURCES = 27

    /**
     * Wraps the archive path in an ArchiveSource backed by an ArchiveFile over the same path; a
     * null filePredicate is passed through unchanged to ArchiveSourceImpl.
     */
    fun openArchive(archiveFilePath: String, filePredicate: Action?): ArchiveSource =
            ArchiveSourceImpl(filePredicate, archiveFilePath, ArchiveFile(File(archiveFilePath), ArchiveOptions))


    /**
     * Same as the two-argument overload with no filter.
     */
    fun openArchive(archiveFilePath: String): ArchiveSource =
            openArchive(archiveFilePath, null)

    /**
     * Blocks the calling thread, so calling this on the main thread would stall the very looper
     * that has to run the posted task.
     */
    @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class)
    fun loadArchiveResources(archiveFilePath: String, hostAppContext: Context): Resources {
        // Wait until the main thread has run the latch task
        waitForClassLoader(hostAppContext)
        // A null configuration makes getResourcesForConfig take the plain
        // getResourcesForApplication(appInfo) path.
        return initResources(archiveFilePath, hostAppContext, null)
    }

    private fun initResources(archivePath: String, context: Context, configuration: Configuration?): Resources {
        // The archive path is passed as both archivePath and sourceDir, so replaceSourceDir in the
        // fallback path returns at once.
        return loadResources(archivePath, context, configuration, archivePath)
    }

    private fun loadResources(
            archivePath: String,
            hostAppContext: Context,
            configuration: Configuration?,
            sourceDir: String,
    ): Resources {
        val packageManager = hostAppContext.packageManager
        // Starts from a blank ApplicationInfo so the host's own applicationInfo is never modified;
        // only package name and uid carry over.
        val appInfo = ApplicationInfo()
        val hostAppInfo = hostAppContext.applicationInfo
        appInfo.packageName = hostAppInfo.packageName
        appInfo.uid = hostAppInfo.uid
        val sdkInt = Build.VERSION.SDK_INT
        // Example: on API 28 with host sharedLibraryFiles ["/lib/a.jar"], sourceDir stays the
        // host's and sharedLibraryFiles becomes ["/lib/a.jar", archive]; on API 27 both sourceDir
        // and publicSourceDir become the archive path.
        if (sdkInt > MAX_API_FOR_MIX_RESOURCES) {
            copySourceAndAddLibrary(appInfo, hostAppInfo, sourceDir)
        } else {
            setSourceDirs(appInfo, hostAppInfo, sourceDir)
        }
        try {
            val classLoader = hostAppContext.classLoader
            val pluginRes = getResourcesForConfig(
                    packageManager,
                    appInfo,
                    configuration,
                    classLoader,
                    ShadowUtils.requiresProvenance(sdkInt),
            )
            // In this layout the Resources are already built on the host's own source dirs plus
            // the archive, so they are returned without MergedResources.
            if (sdkInt > MAX_API_FOR_MIX_RESOURCES) {
                return pluginRes
            }
            return MergedResources(pluginRes, hostAppContext.resources)
        } catch (ex: PackageManager.NameNotFoundException) {
            val currentSdk = Build.VERSION.SDK_INT
            // When provenance is required there is no archive-parsing fallback; the failure
            // surfaces as ResourceLoadException with ERROR_LOAD_FAILED.
            if (ShadowUtils.requiresProvenance(currentSdk)) {
                throw ResourceLoadException(ERROR_LOAD_FAILED, ex)
            }
            // API 33 and up uses the flags-object overload from PackageManagerFlags; earlier
            // levels use the int GET_ACTIVITIES flag.
            val pkgInfo: PackageInfo? = if (currentSdk >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageArchiveInfo(archivePath, PackageManagerFlags.archiveInfoFlags())
            } else {
                packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_ACTIVITIES)
            }
            // An archive that cannot be parsed ends the load with the original
            // NameNotFoundException wrapped in RuntimeException.
            if (pkgInfo == null) {
                throw RuntimeException(ex)
            }
            // Copies the parsed ApplicationInfo so replaceSourceDir edits the copy rather than
            // pkgInfo's instance.
            val copied = ApplicationInfo(pkgInfo.applicationInfo)
            replaceSourceDir(copied, archivePath, sourceDir)
            val classLoader = hostAppContext.classLoader
            return getResourcesForConfig(
                    packageManager,
                    copied,
                    configuration,
                    classLoader,
                    ShadowUtils.requiresProvenance(currentSdk),
            )
        }
    }

    private fun writeString(stream: DataOutputStream, value: String?) {
        if (value == null) {
            stream.writeInt(-1)
            return
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        stream.writeInt(bytes.size)
        stream.write(bytes)
    }

    private fun computeAliasKey(
            context: Context,
            configuration: Configuration?,
            archivePath: String,
    ): ByteArray {
        return ShadowUtils.runWithErrorCode(
                ERROR_ALIAS_KEY_FAILED,
                block = AliasKeyComputer(configuration, context, archivePath),
        )
    }

    private fun buildConfiguredResources(
            archivePath: String,
            sourceDir: String,
            context: Context,
            configuration: Configuration?,
    ): Resources {
        val hostAppInfo = context.applicationInfo
        val resourceAppInfo = ApplicationInfo().apply {
            packageName = hostAppInfo.packageName
            uid = hostAppInfo.uid
            copySourceAndAddLibrary(this, hostAppInfo, sourceDir)
            splitSourceDirs = hostAppInfo.splitSourceDirs
            splitPublicSourceDirs = hostAppInfo.splitPublicSourceDirs
        }
        return ResourcesFactory.createConfiguredResources(
                context.packageManager,
                resourceAppInfo,
                configuration,
                archivePath,
                sourceDir,
                hostAppInfo,
                context.resources,
        )
    }

    private fun buildMergedResources(
            archivePath: String,
            sourceDir: String,
            context: Context,
            configuration: Configuration?,
            pluginResources: Resources,
    ): Resources {
        val pluginAppInfo = context.applicationInfo
        val mergedAppInfo = ApplicationInfo().apply {
            packageName = pluginAppInfo.packageName
            uid = pluginAppInfo.uid
            copySourceAndAddLibrary(this, pluginAppInfo, sourceDir)
            splitSourceDirs = pluginAppInfo.splitSourceDirs
            splitPublicSourceDirs = pluginAppInfo.splitPublicSourceDirs
        }
        return ResourcesFactory.createMixedResources(
                context.packageManager,
                mergedAppInfo,
                configuration,
                archivePath,
                sourceDir,
                pluginResources,
                context.resources,
                pluginAppInfo,
        )
    }

    /**
     * Picks how to build Resources. A null configuration uses the plain lookup. API 31 and up uses
     * the configuration overload. Below that, a provenance requirement throws. Otherwise
     * ResourcesLoader applies the configuration using the host class loader.
     */
    private fun getResourcesForConfig(
            pm: PackageManager,
            appInfo: ApplicationInfo,
            configuration: Configuration?,
            loader: ClassLoader,
            requiresProvenance: Boolean,
    ): Resources {
        if (configuration == null) {
            return pm.getResourcesForApplication(appInfo)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return pm.getResourcesForApplication(appInfo, configuration)
        }
        // Reached only on API levels below 31 with a non-null configuration.
        if (requiresProvenance) {
            throw ResourceLoadException(
                    "SHADOW_CONFIG_RESOURCES_PROVENANCE_FAILED",
                    IOException("API 28-30 configured resources require provenance inputs")
            )
        }
        return ResourcesLoader.loadResourcesWithConfiguration(appInfo, configuration, loader)
    }

    /**
     * Keeps the source's APK paths and adds sourceDir as an extra shared library, so the source's
     * assets remain first and the archive is layered on.
     */
    private fun copySourceAndAddLibrary(
            target: ApplicationInfo,
            source: ApplicationInfo,
            sourceDir: String,
    ) {
        target.publicSourceDir = source.publicSourceDir
        target.sourceDir = source.sourceDir
        target.sharedLibraryFiles = appendSourceEntry(source.sharedLibraryFiles, sourceDir)
    }

    /**
     * Points both source dirs at sourceDir while keeping the source's shared libraries unchanged,
     * including null.
     */
    private fun setSourceDirs(
            target: ApplicationInfo,
            source: ApplicationInfo,
            sourceDir: String,
    ) {
        target.publicSourceDir = sourceDir
        target.sourceDir = sourceDir
        target.sharedLibraryFiles = source.sharedLibraryFiles
    }

    /**
     * Swaps every exact string match of oldSourceDir for newSourceDir in sourceDir,
     * publicSourceDir, split dirs and shared libraries; null arrays stay null and non-matching
     * entries are kept as is.
     */
    private fun replaceSourceDir(
            target: ApplicationInfo,
            oldSourceDir: String,
            newSourceDir: String,
    ) {
        // Equal paths would make every replacement a no-op, so the method skips the work.
        if (oldSourceDir == newSourceDir) {
            return
        }
        if (target.sourceDir == oldSourceDir) {
            target.sourceDir = newSourceDir
        }
        if (target.publicSourceDir == oldSourceDir) {
            target.publicSourceDir = newSourceDir
        }
        val splitSourceDirs = target.splitSourceDirs
        target.splitSourceDirs = splitSourceDirs?.map { path ->
            if (path == oldSourceDir) newSourceDir else path
        }?.toTypedArray()
        val splitPublicSourceDirs = target.splitPublicSourceDirs
        target.splitPublicSourceDirs = splitPublicSourceDirs?.map { path ->
            if (path == oldSourceDir) newSourceDir else path
        }?.toTypedArray()
        target.sharedLibraryFiles = target.sharedLibraryFiles?.map { path ->
            if (path == oldSourceDir) newSourceDir else path
        }?.toTypedArray()
    }

    /**
     * Returns a new array ending in sourceDir. Null input gives [sourceDir], [] also gives
     * [sourceDir], and ["a"] gives ["a", sourceDir]. Existing entries, nulls and duplicates of
     * sourceDir are kept.
     */
    private fun appendSourceEntry(
            sharedLibraryFiles: Array<out String?>?,
            sourceDir: String,
    ): Array<String?> {
        return if (sharedLibraryFiles == null) {
            arrayOf(sourceDir)
        } else {
            val list = ArrayList<String?>(2)
            // An empty input array adds nothing before sourceDir.
            if (sharedLibraryFiles.isNotEmpty()) {
                list.ensureCapacity(list.size + sharedLibraryFiles.size)
                Collections.addAll(list, *sharedLibraryFiles)
            }
            list.add(sourceDir)
            list.toTypedArray()
        }
    }

    private fun writeFileInfo(stream: DataOutputStream, path: String?) {
        writeString(stream, path)
        if (path == null) {
            return
        }
        val file = File(path)
        writeString(stream, file.canonicalPath)
        stream.writeLong(file.length())
        stream.writeLong(file.lastModified())
    }

    private fun waitForClassLoader(context: Context) {
        // A count of one means await returns after a single countDown, which is expected from the
        // posted LatchRunnable.
        val latch = CountDownLatch(1)

        Handler(Looper.getMainLooper()).post(LatchRunnable(context, latch))
        // Waits with no timeout; an interrupt surfaces as the InterruptedException declared by
        // loadArchiveResources.
        latch.await()
    }

}
