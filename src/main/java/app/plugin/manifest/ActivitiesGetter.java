package app.plugin.manifest;

import com.lark.shadow.core.runtime.PluginManifest;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

import zzeni.nlpjn.iaefb;

public final class ActivitiesGetter extends iaefb implements sbjnt<PluginManifest, PluginManifest.ActivityInfo[]> {

    /**
     * Shared instance, usable because the class keeps no per-call state.
     */
    public static final ActivitiesGetter INSTANCE = new ActivitiesGetter();

    public ActivitiesGetter() {
        // Hands the owner class, method name and JVM signature of getActivities to the superclass.
        super(1, PluginManifest.class, "getActivities", "getActivities()[Lcom/lark/shadow/core/runtime/PluginManifest$ActivityInfo;", 0);
    }

    @Override
    public final PluginManifest.ActivityInfo[] toogij(PluginManifest p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        return p0.getActivities();
    }
}
