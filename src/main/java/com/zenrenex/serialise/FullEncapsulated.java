package com.zenrenex.serialise;

/** Interface with which we aquire full information from an encapsulated object.
 * It guarantees the existance of a compose method*/
public interface FullEncapsulated<I, K, O> extends Composable<O>, Encapsulated<I, K>{
    public FullEncapsulated<I, K, O> getFullEnc(I name) throws MissingInParseException ;
    public FullAggregate<K, FullEncapsulated<I, K, O>, O> getFullAggregate(I name)  throws MissingInParseException ;
}
