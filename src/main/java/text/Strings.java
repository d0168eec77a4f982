package text;

public final class Strings {
    private Strings() {
    }

    /** True for null and for "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String concat(String text, Object value) {
        return text + value;
    }
}
