package intrinsics;

import checks.NullChecks;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static void requireNonNullParameter(String name, Object value) {
        NullChecks.checkParameterNotNull(name, value);
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
