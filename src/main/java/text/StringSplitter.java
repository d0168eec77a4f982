package text;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {
    private StringSplitter() {
    }

    /** Splits at every one of the delimiters; empty parts are kept, no delimiters give the whole text. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
