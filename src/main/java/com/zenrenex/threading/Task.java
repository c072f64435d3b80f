/*
 * Task lets a subclass supply plain Runnable work, which the final ctxWork methods wrap into the
 * Runner form that CtxTask callers expect. Each ctxWork calls work(ws) or work(ws, args), and by
 * default these drop the service and call work() or work(args). A subclass overrides whichever
 * variant it needs. The base variants log an error and return null.
 */
package com.zenrenex.threading;

import android.os.Handler;

import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Runner;

public abstract class Task<A, S extends WorkService<S>> extends CtxTask<A, S>{
	private static final String TAG = Task.class.getName();

    @Override
    public Runnable work(){
        Log.e(TAG, "no implementation for work");
        return null;
    }

    @Override
    public Runnable work(Args args){
        Log.e(TAG, "no implementation for work args");
        return null;
    }

    public Runnable work(WorkService<S> ws){
        return work();
    }

    public Runnable work(WorkService<S> ws, Args args){
        return work(args);
    }

    @Override
    public final Runner<A> ctxWork(WorkService<S> ws){
        // The Runnable from work(ws) is wrapped by DEFAULT_CONTEXTUALISER, so this wrapping cannot
        // be changed by overriding.
        return DEFAULT_CONTEXTUALISER.setRunnable(work(ws));
    }

    @Override
    public final Runner<A> ctxWork(WorkService<S> ws, Args args){
        return DEFAULT_CONTEXTUALISER.setRunnable(work(ws, args));
    }

    @Override
    public Task<A, S> sendTo(Ii<Handler, Handler> p){
        // The cast narrows the return type so that chained calls keep the Task type.
        return (Task<A, S>) super.sendTo(p);
    }

    @Override
    public Task<A, S> returnTo(Handler h){
        return (Task<A, S>) super.returnTo(h);
    }
}
