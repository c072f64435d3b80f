package com.zenrenex.util.tuple;

/**
 * Three values of any types, fixed at construction.
 */
public class Tup3<A, B, C> {
	public final A a;
	public final B b;
	public final C c;

	public Tup3(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
