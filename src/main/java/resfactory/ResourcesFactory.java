package resfactory;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import mergedresources.MergedResources;

import resloader.compat.configured.ResourcesLoader;

public final class ResourcesFactory {
    private ResourcesFactory() {
    }

    /** The resources of appInfo with the configuration applied, when there is one. */
    public static Resources createConfiguredResources(PackageManager pm, ApplicationInfo appInfo, Configuration configuration,
            String archivePath, String sourceDir, ApplicationInfo hostAppInfo, Resources hostResources)
            throws PackageManager.NameNotFoundException {
        if (configuration == null) return pm.getResourcesForApplication(appInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return pm.getResourcesForApplication(appInfo, configuration);
        return ResourcesLoader.loadResourcesWithConfiguration(appInfo, configuration, null);
    }

    /** The plugin's resources over the configured resources of appInfo. */
    public static Resources createMixedResources(PackageManager pm, ApplicationInfo appInfo, Configuration configuration,
            String archivePath, String sourceDir, Resources pluginResources, Resources hostResources, ApplicationInfo pluginAppInfo)
            throws PackageManager.NameNotFoundException {
        return new MergedResources(pluginResources,
                createConfiguredResources(pm, appInfo, configuration, archivePath, sourceDir, pluginAppInfo, hostResources));
    }
}
