/*
 * Mutable pair of a class name and an authority string. Both are checked for null when the object
 * is built and again on every set.
 */
package provider;

import kotlin.jvm.internal.Intrinsics;

public class ProviderInfo {
    public String authority;
    public String className;

    public ProviderInfo(String className, String authority) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(authority, "authority");
        this.className = className;
        this.authority = authority;
    }

    public final String getAuthority() {
        return this.authority;
    }

    public final void setAuthority(String authority) {
        // A null argument throws before the field changes, so this setter never stores null.
        Intrinsics.checkNotNullParameter(authority, "<set-?>");
        this.authority = authority;
    }

    public final String getClassName() {
        return this.className;
    }

    public final void setClassName(String className) {
        Intrinsics.checkNotNullParameter(className, "<set-?>");
        this.className = className;
    }
}
