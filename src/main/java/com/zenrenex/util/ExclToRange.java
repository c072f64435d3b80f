/*
 * Holds a half-open range from lower up to but excluding upperExcl; construction rejects a lower
 * bound above the upper one, while equal bounds, an empty range such as [5,5), are accepted.
 * Reading the bounds, equality and hashing are all delegated to the mDel field.
 */
package com.zenrenex.util;

public class ExclToRange<C extends Comparable<C>>
{
    private Ii<C,C> mDel;
    public ExclToRange(C lower, C upperExcl)
    {
        super();
        this.mDel = new Ii<C,C>(lower, upperExcl);
        if(lower.compareTo(upperExcl) > 0)
        {
            throw new IllegalArgumentException("The first argument should not be greater than the second: "+lower+","+upperExcl);
        }
    }
    
    public C lower()
    {
        return this.mDel.fst();
    }
    public C upperExcl()
    {
        return this.mDel.snd();
    }

    @Override
    public int hashCode()
    {
        return this.mDel.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null)
            return false;
        if(this == o)
            return true;
        if(!o.getClass().equals(getClass()))
            return false;
        ExclToRange<?> that = (ExclToRange<?>)o;
        return this.mDel.equals(that.mDel);
    }
}
