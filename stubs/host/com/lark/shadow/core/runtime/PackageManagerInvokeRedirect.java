package com.lark.shadow.core.runtime;

import android.content.pm.PackageManager;

import com.lark.shadow.black.BlackShadow;

/** Stand-in for the hosting runtime's package manager redirect: every plugin gets the host's manager. */
public class PackageManagerInvokeRedirect {
    public static PackageManager getPluginPackageManager(ClassLoader classLoader) {
        return BlackShadow.getContext().getPackageManager();
    }
}
