/*
 * Callback that acts on one name and may throw exception type E.
 */
package com.zenrenex.serialise;

public interface Modifier<OName, E extends Throwable>{
    public void mod(OName name) throws E;
}
