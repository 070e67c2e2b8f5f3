/*
 * Keeps distinct objects in a Hashtable, each stored as its own key and value.
 */
package sts.common;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lightweight implementation of a HashSet.
 *
 *
*/
public class HashSet {

	private final Hashtable backingStore;

	public HashSet() {
		super();

		this.backingStore = new Hashtable();
	}

	public void add(Object element) {
		// Equal elements collapse to one entry; a null element throws NullPointerException.
		backingStore.put(element, element);
	}

	public void remove(Object element) {
		backingStore.remove(element);
	}

	public Enumeration elements() {
		return backingStore.elements();
	}
}
