/*
 * Declares one method that builds an output from a description of type I.
 */
package com.zenrenex.util;

public interface Factory<I,O>
{
    public O inst(I desc);
}
