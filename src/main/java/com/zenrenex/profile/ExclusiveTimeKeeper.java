package com.zenrenex.profile;

/**
 * Held by StrokeProxy for timing its work; it has no members.
 */
public class ExclusiveTimeKeeper {
}
