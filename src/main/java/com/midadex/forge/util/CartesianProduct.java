/*
 * Presents every combination that picks one element from each inner collection as a read-only
 * collection of ArrayList rows, built lazily. The iterator links one Node per inner collection
 * into a chain. Each call walks the whole chain, so the last node advances fastest, like an
 * odometer. A node resets its child once the child is exhausted.
 */
package com.midadex.forge.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/* This collection does not support removal or replacement; it behaves like
 * an immutable collection whose contents are programmatically defined. */

public class CartesianProduct extends AbstractCollection {
	Collection collections; // of Collections
	long size;

	private static class Node {
		Collection collection;
		Iterator iterator;
		Node child;
		Object current;
		Node(Node parent, Collection collection) {
			this.collection = collection;
			this.iterator = collection.iterator();
			if(parent != null)
				parent.setChild(this);
		}

		void setChild(Node child) {
			this.child = child;
		}

		void next(Collection row) {
			// Each node keeps its chosen element across calls so its children can cycle under it;
			// null means fetch the next element.
			if(current == null)
				current = iterator.next();
			row.add(current);
			if(child == null)
				current = null;
			else {
				child.next(row);
				if(!child.hasNext()) {
					current = null;  // child exhausted: advance this node on the next call
					child.reset();
				}
			}
		}

		boolean hasNext() {
			// For {a,b}×{x,y} the rows come out as [a,x], [a,y], [b,x], [b,y].
			return (current != null || iterator.hasNext())
				&& (child == null || child.hasNext());
		}

		void reset() {
			this.current = null;
			this.iterator = collection.iterator();
			if(child != null) child.reset();
		}
	}

	public CartesianProduct(Collection collections) {
		this.collections = collections;
		// Any empty inner collection makes the product 0; sizes 2 and 3 give 6.
		size = collections.isEmpty() ? 0 : 1;
		for(Iterator i = collections.iterator(); i.hasNext();)
			size *= ((Collection)i.next()).size();
	}

	/**
	 * The size is kept as a long, and products beyond int range clamp to Integer.MAX_VALUE instead
	 * of wrapping.
	 */
	public int size() { return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size; }

	public Iterator iterator() {
		Node node = null, first = null;
		for(Iterator i = collections.iterator(); i.hasNext();) {
			node = new Node(node, (Collection)i.next());
			if(first == null) first = node;
		}
		final Node root = first;
		return new Iterator() {
			public boolean hasNext() {
				return root == null ? false : root.hasNext();
			}

			public Object next() {
				ArrayList result = new ArrayList();
				root.next(result);
				return result;
			}

			public void remove() { throw new UnsupportedOperationException(); }
		};
	}
}
