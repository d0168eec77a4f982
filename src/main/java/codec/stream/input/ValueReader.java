package codec.stream.input;

/** Reads values, one a token, from text whose tokens are separated by white space or commas. */
public final class ValueReader {
    private final String text;
    private int position;

    public ValueReader(String text) {
        this.text = text;
    }

    private String next() {
        while (position < text.length() && isSeparator(text.charAt(position))) position++;
        int start = position;
        while (position < text.length() && !isSeparator(text.charAt(position))) position++;
        if (start == position) throw new IllegalStateException("End of input at " + position);
        return text.substring(start, position);
    }

    private static boolean isSeparator(char c) {
        return c == ',' || Character.isWhitespace(c);
    }

    public boolean readBoolean() {
        String token = next();
        if (token.equals("true")) return true;
        if (token.equals("false")) return false;
        throw new IllegalStateException("Expected a boolean but was " + token);
    }

    /** A token that is no int throws NumberFormatException. */
    public int readInt() {
        return Integer.parseInt(next());
    }
}
