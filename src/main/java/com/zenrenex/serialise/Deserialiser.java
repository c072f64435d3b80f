package com.zenrenex.serialise;

/** Instanciate something from a character string */
public interface Deserialiser<A> {
    A inst(String string) throws ParseException ;
}
