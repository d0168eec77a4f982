package adapters.base;

import codec.stream.input.ValueReader;

import java.io.IOException;

import output.ValueWriter;

/** Reads a value of one type from a ValueReader and stores it to a ValueWriter. */
public abstract class ResourceAdapter {
    public abstract Object read(ValueReader reader);

    public abstract void store(ValueWriter writer, Object value) throws IOException;
}
