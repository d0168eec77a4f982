/*
 * Writes booleans and ints as tokens joined by commas, with no leading or trailing comma, so
 * ValueReader can read them back in order.
 */
package output;

import java.io.IOException;

/** Writes values as tokens separated by commas. */
public final class ValueWriter {
    private final Appendable out;
    private boolean first = true;

    public ValueWriter(Appendable out) {
        this.out = out;
    }

    private void write(String token) throws IOException {
        // Example: writeInt(3) then writeBoolean(true) gives "3,true".
        if (!first) out.append(',');
        first = false;
        out.append(token);
    }

    public void writeBoolean(boolean value) throws IOException {
        write(String.valueOf(value));
    }

    public void writeInt(int value) throws IOException {
        write(String.valueOf(value));
    }
}
