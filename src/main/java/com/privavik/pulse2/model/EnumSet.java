package com.privavik.pulse2.model;

import java.util.Iterator;

/**
 * Small mutable set of the values of one enum type, as the model stores permissions and
 * enablements. Values iterate in their declaration order.
 */
public class EnumSet<E extends Enum<E>> implements Iterable<E> {

	private final java.util.EnumSet<E> values;

	/**
	 * Creates an empty set for the values of the given enum type.
	 */
	public EnumSet(Class<E> type) {
		values = java.util.EnumSet.noneOf(type);
	}

	/**
	 * Adds the value to the set.
	 */
	public void add(E value) {
		values.add(value);
	}

	/**
	 * Adds every value of the other set.
	 */
	public void addAll(EnumSet<E> enumSet) {
		values.addAll(enumSet.values);
	}

	/**
	 * Tells whether the value is in the set.
	 */
	public boolean contains(Enum<?> value) {
		return values.contains(value);
	}

	/**
	 * Iterates the values in declaration order.
	 */
	public Iterator<E> iterator() {
		return values.iterator();
	}

	/**
	 * Returns the values in declaration order.
	 */
	public Object[] toArray() {
		return values.toArray();
	}

	/**
	 * Two sets are equal when they hold the same values.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof EnumSet && values.equals(((EnumSet<?>) obj).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
