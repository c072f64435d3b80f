/*
 * A Factory typed to yield jdeferred Promises with done, fail and progress types.
 */
package com.zenrenex.util;

import org.jdeferred.Promise;

public interface AsyncFactory<I,A,B,C> extends Factory<I, Promise<A, B, C>>{}
