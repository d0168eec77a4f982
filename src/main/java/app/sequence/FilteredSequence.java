/*
 * Pairs a source sequence with a predicate and a sendWhenTrue flag. Each call to iterator creates
 * a new FilteredIterator that receives this whole object, so the filtering itself happens there.
 * Only the predicate is checked for null at construction.
 */
package app.sequence;

import kotlin.sequences.Sequence;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import iteration.filtering.iterators.FilteredIterator;

import java.util.Iterator;

/** A [Sequence] iterated through a [FilteredIterator] using [predicate]. */
public final class FilteredSequence<T> implements Sequence {
    public final Sequence sequence;
    public final boolean sendWhenTrue;
    public final Function1 predicate;

    public FilteredSequence(Sequence sequence, boolean sendWhenTrue, Function1 predicate) {
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        this.sequence = sequence;
        this.sendWhenTrue = sendWhenTrue;
        this.predicate = predicate;
    }

    /**
     * Static accessor that returns the wrapped sequence field of the given instance.
     */
    public static final Sequence getSequence(FilteredSequence filteredSequence) {
        return filteredSequence.sequence;
    }

    @Override
    public final Iterator<T> iterator() {
        return new FilteredIterator(this);
    }
}
