/*
 * Provides a shared one-argument function that maps a Resources object to its current
 * Configuration, throwing on a null argument before reading anything.
 */
package app.resources.config;

import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class ResourcesToConfiguration extends Lambda<Configuration> implements Function1<Resources, Configuration> {
    /**
     * One shared instance serves every caller because the function keeps no state.
     */
    public static final ResourcesToConfiguration INSTANCE = new ResourcesToConfiguration();

    public ResourcesToConfiguration() {
        super(1);
    }

    @Override
    public final Configuration invoke(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        return resources.getConfiguration();
    }
}
