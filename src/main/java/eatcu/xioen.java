package eatcu;

import checks.NullChecks;

import java.util.Objects;

/** Null checks (name first, then value), equality and string joining. */
public final class xioen {
    private xioen() {
    }

    /** Parameter check. */
    public static void lxcyti(String name, Object value) {
        NullChecks.checkParameterNotNull(name, value);
    }

    /** Check of a value returned by a call. */
    public static void bckuma(String expression, Object value) {
        NullChecks.checkExpressionNotNull(expression, value);
    }

    /** Null-safe equality. */
    public static boolean bckuma(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static String xckzza(String text, Object value) {
        return text + value;
    }
}
