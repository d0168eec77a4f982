package resloader.compat.configured;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

/** Builds resources for an application with a configuration where the platform has no call for it (below API 31). */
public final class ResourcesLoader {
    private ResourcesLoader() {
    }

    @SuppressWarnings("deprecation")
    public static Resources loadResourcesWithConfiguration(ApplicationInfo appInfo, Configuration configuration, ClassLoader loader) {
        try {
            AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
            java.lang.reflect.Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assets, appInfo.sourceDir);
            if (appInfo.sharedLibraryFiles != null) {
                for (String library : appInfo.sharedLibraryFiles) addAssetPath.invoke(assets, library);
            }
            return new Resources(assets, Resources.getSystem().getDisplayMetrics(), configuration);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
