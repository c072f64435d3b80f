package com.zenrenex.serialise;

/** converts between value representations and back.		 */
public interface Converter<I, O extends Composable<I>> extends Deserialiser<O>{}
