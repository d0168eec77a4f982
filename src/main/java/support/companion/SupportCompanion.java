/*
 * An empty companion holder whose public constructor accepts a Kotlin DefaultConstructorMarker and
 * ignores it.
 */
package support.companion;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SupportCompanion {
    private SupportCompanion() {
    }

    public SupportCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
