/*
 * Holds two values together; equality and hash come from both fields, so pairs with equal contents
 * are interchangeable as map keys.
 */
package com.ixvalio.util;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		// Objects.equals treats two nulls as equal, so (null, 1) equals (null, 1).
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
