/*
 * Wraps the sequence's source iterator and yields, in source order, only the items whose predicate
 * result equals sendWhenTrue. hasNext looks ahead and holds one matching item until next takes it.
 */
package iteration.filtering.iterators;

import app.sequence.FilteredSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Gives the elements of the sequence for which the predicate answers sendWhenTrue. */
public final class FilteredIterator<T> implements Iterator<T> {
    private final FilteredSequence<T> sequence;
    private final Iterator<T> source;
    private T next;
    private boolean ready;

    public FilteredIterator(FilteredSequence<T> sequence) {
        this.sequence = sequence;
        this.source = FilteredSequence.getSequence(sequence).iterator();
    }

    @Override
    public boolean hasNext() {
        // Once ready is set, repeated hasNext calls consume no more items.
        while (!ready && source.hasNext()) {
            T item = source.next();
            // A null predicate result equals neither true nor false, so that item is skipped.
            if (Boolean.valueOf(sequence.sendWhenTrue).equals(sequence.predicate.invoke(item))) {
                next = item;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        ready = false;
        return next;
    }
}
