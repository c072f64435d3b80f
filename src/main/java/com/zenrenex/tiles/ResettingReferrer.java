/*
 * Combines Referrer and Resetter so that one object can fill both roles.
 */
package com.zenrenex.tiles;

import com.zenrenex.util.Referrer;
import com.zenrenex.util.Resetter;

public interface ResettingReferrer <T> extends Referrer<T>, Resetter {

}
