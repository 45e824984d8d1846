package app.collection;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A wrapper which exposes a particular iterable in reverse. This allows
 * iterating over a List without having to do painful things like calculating
 * the index of each item.
 */
public class ReverseIterable<T> implements Iterable<T> {
	/**
	 * The list is wrapped, not copied, so later changes to it show up in iteration.
	 */
	private final List<T> items;

	public ReverseIterable(List<T> i_refContent) {
		items = i_refContent;
	}

	public static <T> ReverseIterable<T> of(final List<T> i_refContent) {
		return new ReverseIterable<T>(i_refContent);
	}

	@Override
    public Iterator<T> iterator() {
        // Starts past the last element, so the first previous() returns it. Each iterator() call
        // starts over.
        final ListIterator<T> iter = items.listIterator(items.size());
        return new Iterator<T>() {
        	@Override
            public boolean hasNext() { return iter.hasPrevious(); }
        	@Override
            public T next() { return iter.previous(); }
        	// Removes from the wrapped list itself.
        	@Override
            public void remove() { iter.remove(); }
        };
    }
}
