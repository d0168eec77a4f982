package support.companion;

import settings.compat.SupportConfig;

public final class SupportCompanion {
    private SupportCompanion() {
    }

    /**
     * The argument is never read, so passing null works.
     */
    public SupportCompanion(SupportConfig marker) {
        this();
    }
}
