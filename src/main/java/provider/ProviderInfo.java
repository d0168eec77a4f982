package provider;

import runtime.Checks;

public class ProviderInfo {
    public String authority;
    public String className;

    /**
     * Both values are checked against null here and in each setter; writing the public fields
     * directly skips those checks.
     */
    public ProviderInfo(String className, String authority) {
        Checks.notNull("className", className);
        Checks.notNull("authority", authority);
        this.className = className;
        this.authority = authority;
    }

    public final String getAuthority() {
        return this.authority;
    }

    public final void setAuthority(String authority) {
        Checks.notNull("<set-?>", authority);
        this.authority = authority;
    }

    public final String getClassName() {
        return this.className;
    }

    public final void setClassName(String className) {
        Checks.notNull("<set-?>", className);
        this.className = className;
    }
}
