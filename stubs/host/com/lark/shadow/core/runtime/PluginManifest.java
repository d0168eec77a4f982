package com.lark.shadow.core.runtime;

/** Stand-in for the hosting runtime's plugin manifest, as far as this library calls it. */
public interface PluginManifest {
    ActivityInfo[] getActivities();

    final class ActivityInfo {
    }
}
