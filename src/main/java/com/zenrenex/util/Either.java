/*
 * Holds exactly one of two non-null values, tagged by side: fstInst and sndInst build each side,
 * and the constructor rejects both-null and both-set. Accessors throw IllegalStateException when
 * asked for the absent side, and equality compares the side first, then that value.
 */
package com.zenrenex.util;

public final class Either<M,N>
{
    private static final String TAG = Either.class.getName();
    
    public static <M,N> Either<M,N> fstInst(M obj)
    {
        return new Either<M, N>(obj, null);
    }

    public static <M,N> Either<M,N> sndInst(N obj)
    {
        return new Either<M, N>(null, obj);
    }
    
    private final M mVal1;
    private final N mVal2;
    private final boolean mHasVal1;
    
    private Either(M val1, N val2)
    {
        if(val1 == null && val2 == null)
            throw new IllegalArgumentException();
        if(val1 != null && val2 != null)
            throw new IllegalArgumentException();
        this.mVal1 = val1;
        this.mVal2 = val2;
        // Because nulls are refused, a non-null val1 marks the first side without ambiguity.
        this.mHasVal1 = val1 != null;
    }
    
    public M fst()
    {
        if(!this.mHasVal1)
            throw new IllegalStateException();
        return this.mVal1;
    }
    public N snd()
    {
        if(this.mHasVal1)
            throw new IllegalStateException();
        return this.mVal2;
    }
    public boolean hasFst()
    {
        return this.mHasVal1;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null)
            return false;
        if(!this.getClass().equals(o.getClass()))
            return false;
        Either<?, ?> mate = (Either<?, ?>)o;
        // A first-side and a second-side instance holding equal objects are therefore unequal.
        if(this.mHasVal1 != mate.mHasVal1)
            return false;
        if(!this.mHasVal1)
            return this.mVal2.equals(mate.mVal2);
        return this.mVal1.equals(mate.mVal1);
    }

    @Override
    public int hashCode()
    {
        // exactly one of the two values is set
        return 0x45E7ED ^ (this.mVal1 == null ? 0 : this.mVal1.hashCode()) ^
                (this.mVal2 == null ? 0 : this.mVal2.hashCode());
    }
    
    @Override
    public String toString()
    {
        if(this.mHasVal1)
        {
            // TAG is the full class name, so output reads like com.zenrenex.util.Either(val 1: x).
            return TAG + "(val 1: " + this.mVal1.toString() + ")";
        }
        else
        {
            return TAG + "(val 2: "+this.mVal2.toString() + ")";
        }
    }
}
