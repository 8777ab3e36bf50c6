package com.pelladex.intview.commons;

/**
 * Coppia di valori.
 * @param <A> tipo del primo valore
 * @param <B> tipo del secondo valore
 */
public class Tuple<A, B> {

	/**
	 * Both references are fixed at construction; either may be null.
	 */
	private final A a;
	private final B b;

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}
}
