/*
 * Wraps PluginManifest.getActivities as a Kotlin function reference, so a manifest can be mapped
 * to its activity array through Function1.
 */
package app.plugin.manifest;

import com.lark.shadow.core.runtime.PluginManifest;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ActivitiesGetter extends FunctionReferenceImpl implements Function1 {

    public static final ActivitiesGetter INSTANCE = new ActivitiesGetter();

    public ActivitiesGetter() {
        // Arity 1, then owner class, method name and JVM signature of the referenced getter.
        super(1, PluginManifest.class, "getActivities", "getActivities()[Lcom/lark/shadow/core/runtime/PluginManifest$ActivityInfo;", 0);
    }

    @Override
    public final PluginManifest.ActivityInfo[] invoke(Object p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        // A non-PluginManifest argument throws ClassCastException.
        return ((PluginManifest) p0).getActivities();
    }
}
