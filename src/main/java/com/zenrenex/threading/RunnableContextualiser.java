/*
 * Adapts a Runnable to the Runner interface and ignores the argument; setRunnable returns null for
 * a null Runnable.
 */
package com.zenrenex.threading;

import com.zenrenex.util.Runner;

class RunnableContextualiser<T> implements Runner<T> {
    private Runnable mRun;
    public Runner<T> setRunnable(final Runnable run) {
        mRun = run;
        if (mRun != null) return this;
        else return null;
    }
    public void run(final T dontCare) {mRun.run();}
}
