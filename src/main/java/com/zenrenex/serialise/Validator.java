package com.zenrenex.serialise;

import com.zenrenex.util.ValueConst;

/**
 * Each val call returns a validator, so checks can be chained before a final ok().
 */
public interface Validator<Field> {
    /** Validate a field against a valueConst
     * 
     * @param field
     * @param valueConst
     * @return Self
     */
    public abstract <V extends ValueConst<?>> Validator<Field> val(
            final Field field, final V valueConst);
    /**
     * Single-argument form: checks the field without a value constant.
     */
    public abstract Validator<Field> val(final Field field);
    /**
     * Like the ValueConst form, but takes any object as the value to check against.
     */
    public abstract <V extends Object> Validator<Field> valOb(
            final Field field, final V object);
    /**
     * @return true if checks performed so far are satisfied
     */
    public abstract boolean ok();
}
