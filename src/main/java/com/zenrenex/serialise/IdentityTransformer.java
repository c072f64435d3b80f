/*
 * Transformer that returns its argument unchanged, for cases where no conversion is needed.
 */
package com.zenrenex.serialise;

public class IdentityTransformer<A> implements Transformer<A, A> {
    @Override
    public A convert(A arg) {
        return arg;
    }
}
