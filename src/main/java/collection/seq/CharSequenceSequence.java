package collection.seq;

import java.util.Iterator;

/** A sequence whose elements are produced one by one by its iterator. */
public interface CharSequenceSequence<T> {
    Iterator<T> iterator();
}
