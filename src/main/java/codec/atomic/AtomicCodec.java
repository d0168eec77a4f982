/*
 * Converts AtomicBoolean and AtomicInteger values to and from a value stream. One codecType, fixed
 * at construction, picks which of the two types an instance handles for both read and store.
 */
package codec.atomic;

import codec.stream.input.ValueReader;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import adapters.base.ResourceAdapter;

import output.ValueWriter;

import codec.error.syntax.ValueSyntaxException;

/* Type 0 handles AtomicBoolean, any other type AtomicInteger. */
public final class AtomicCodec extends ResourceAdapter {
    public final int codecType;

    public AtomicCodec(int codecType) {
        this.codecType = codecType;
    }

    @Override
    public final Object read(ValueReader reader) {
        switch (this.codecType) {
            case 0:
                return new AtomicBoolean(reader.readBoolean());
            default:
                try {
                    return new AtomicInteger(reader.readInt());
                } catch (NumberFormatException e) {
                    // A malformed integer surfaces as ValueSyntaxException instead of
                    // NumberFormatException, while the boolean branch does no such mapping.
                    throw new ValueSyntaxException(e);
                }
        }
    }

    @Override
    public final void store(ValueWriter writer, Object value) throws IOException {
    switch (this.codecType) {
        case 0:
            // The cast assumes value matches codecType, so an AtomicInteger given to a type-0
            // codec throws ClassCastException.
            writer.writeBoolean(((AtomicBoolean) value).get());
            return;
        default:
            writer.writeInt(((AtomicInteger) value).get());
            return;
    }
}
}
