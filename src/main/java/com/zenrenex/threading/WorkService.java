package com.zenrenex.threading;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenrenex.util.ContextTracker;
import com.zenrenex.util.Log;
import com.zenrenex.util.Runner;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class WorkService<S extends WorkService<S>> extends Service{

	final static String TAG = WorkService.class.getName();

    /**
     * This is set in onCreate and returned by getContext. It stays null until a service instance
     * has been created.
     */
    private static Context serviceContext = null;

    /**
     * The worker's onReady sets this under READY_LOCK, and connections read it under the same
     * lock.
     */
    private volatile boolean mReady = false;

    private WorkThread<S> mWorker;
    // persist on startup; cannot change it thereafter
    private boolean mPersist = true;

    /**
     * This is the application context used for binding, starting and unbinding. isRunning only
     * tests whether it is non-null.
     */
    protected static Context ctx;

    protected static Intent starter;

    /**
     * Handler() attaches to the looper of the thread that runs onCreate, which is the main thread
     * for a service. Drains and task results are posted here.
     */
    private static Handler uiHandler;

    /**
     * Values of named arguments that are shared across queued tasks, keyed by name, with the
     * number of live tasks that reference each name.
     */
    private static Map<String, Object> pendingArgs = new HashMap<String, Object>();
    private static Map<String, Integer> pendingCount = new HashMap<String, Integer>();

    /**
     * For each name, the first reference stores the caller's value with a count of 1. A later
     * reference keeps the stored value, copies it back into pArgs and increments the count. For
     * example, if task one adds "img"→a, the count is 1. If task two then adds "img"→b, its map
     * now holds a and the count is 2, so both tasks see a.
     */
    public static CtxTask.Args addRefs(final Map<String, Object> pArgs){
        synchronized (pendingArgs){
            for (Map.Entry<String, Object> e: pArgs.entrySet()){
                String name = e.getKey();
                if (!pendingCount.containsKey(name)){
                    pendingArgs.put(name, e.getValue());
                    pendingCount.put(name, 1);
                } else {
                    // Replacing the value of an existing key is not a structural change to a
                    // HashMap, so this put does not break the entrySet iteration.
                    pArgs.put(name, pendingArgs.get(name));
                    pendingCount.put(name, pendingCount.get(name) + 1);
                }
            }
        }

        return new CtxTask.Args(){

            // The returned Args reads and writes the shared map, but only for the names present
            // now. The set is a live view of pArgs, so it stays fixed only while nobody adds keys
            // to that map.
            private Set<String> keySet =
                    Collections.unmodifiableSet(pArgs.keySet());

            @Override
            public Object get(String tag) {
                if (keySet.contains(tag)){
                    synchronized (pendingArgs){
                        return pendingArgs.get(tag);
                    }
                }

                return null;
            }

            @Override
            public void put(String tag, Object val) {
                if (keySet.contains(tag)){
                    synchronized (pendingArgs){
                        pendingArgs.put(tag, val);
                    }
                } else {
                    // An unknown tag throws here instead of adding a new shared entry.
                    throw new IllegalArgumentException("put. failed to find arg: " + tag);
                }
            }

            @Override
            public Set<String> keySet(){
                return keySet;
            }

        };
    }

    /**
     * With count 2, a name drops to 1 and keeps its value. With count 1, both entries are removed.
     * A name that has no count is logged, and its value is removed anyway.
     */
    static void removeRefs(CtxTask.Args args){
        for (String tag: args.keySet()){
            if (pendingCount.containsKey(tag)){
                int count = pendingCount.get(tag);

                if (count > 1){
                    pendingCount.put(tag, count - 1);
                } else {
                    pendingCount.remove(tag);
                    pendingArgs.remove(tag);
                }
            } else {
                Log.e(TAG, "removeRefs. failed to find " + tag);
                pendingArgs.remove(tag);
            }
        }
    }

    /**
     * A static lock shared by every instance, guarding the mReady test together with the pending
     * hand-off.
     */
    private static final Object READY_LOCK = new Object();

    /**
     * This holds connections that arrived before the worker was ready. onReady copies and clears
     * it.
     */
    private List<WorkerServiceConnection<?, ?>> pending = new LinkedList<WorkerServiceConnection<?, ?>>();

    /**
     * Producer epochs are handed out at enqueue time. The consumer value is the epoch of the next
     * task that may be passed to the worker.
     */
    public interface Pending<W extends WorkService<W>> {
        public Queue<CtxTask<?, W>> queue();
        public long consumer();
        public void incConsumer();
        public long incProducer();
    }

    /**
     * A PriorityQueue orders tasks by CtxTask's own comparison, so the head is the least task
     * under that ordering.
     */
    private static class TaskConsumer<W extends WorkService<W>> implements Pending<W>{
        protected Queue<CtxTask<?, W>> mQ =
                new PriorityQueue<CtxTask<?, W>>();

        // so first task posted has epoch zero
        private long mConsumer = 0;
        /**
         * incProducer returns the value before incrementing, so epochs run 0, 1, 2, … to match a
         * consumer that starts at 0.
         */
        private long mProducer = 0;

        public Queue<CtxTask<?, W>> queue(){
            return mQ;
        }

        public long consumer(){
            return mConsumer;
        }

        public void incConsumer(){
            ++mConsumer;
        }

        public long incProducer(){
            return mProducer++;
        }
    }

    public static class ToDos<A, W extends WorkService<W>>{

        protected Map<String, Object> args = new HashMap<String, Object>();

        private final PostProxy proxy = new PostProxy();

        protected Class<?> mServiceType;
        protected ContextTracker<A> mTracker;
        private Pending<W> mConsumer;

        public ToDos(Activity pCtx, A mRetained, Bundle pSaved,
                     Class<?> pClass, Pending<W> pConsumer){
            Log.i(TAG, "ToDos contructor. " + pConsumer);

            ctx = pCtx.getApplicationContext();

            mServiceType = pClass;

            // This tracker is given to every connection as the task's tracker, and WorkThread's
            // finish hands the result Runner to it.
            mTracker = ContextTracker.inst(pCtx, mRetained, pSaved);

            mConsumer = pConsumer;
        }

        // default consumer, named after the activity (useful for debugging)
        public ToDos(final Activity pCtx, A mRetained,
                     Bundle pSaved, Class<?> pClass){
            this(pCtx, mRetained, pSaved, pClass, new TaskConsumer<W>(){
                @Override
                public String toString(){
                    return "Consumer from " + pCtx.getClass().getName() + ": " +
                            super.toString();
                }
            });
        }

        public Intent genIntent(){
            return new Intent(ctx, mServiceType);
        }

        /**
         * Every post calls this, so it resets starter and sends a start command each time. Only
         * the first start command's flag counts, because onStartCommand reads it only while
         * mWorker is null.
         */
        protected void init(){
            // specifically set persist to false so that service is stopped
            // when intents are complete
            starter = genIntent();
            starter.putExtra(PERSIST, Boolean.FALSE);

            Log.i(TAG, "start. starting");
            ctx.startService(starter);
        }

        public Bundle save(Bundle pSave){
            return mTracker.save(pSave);
        }

        public ContextTracker<A> getTracker(){
            return mTracker;
        }

        public Queue<CtxTask<?, W>> getQueue(){
            return mConsumer.queue();
        }

        /**
         * The proxy lets put("k", v).post(task) attach the collected values to that task.
         */
        public PostProxy put(String tag, Object val){
            args.put(tag, val);

            return proxy;
        }

        public final class PostProxy {

            /**
             * Posts the incoming Task to the service
             * @param pTask task to be executed on the service
             */
            public void post(CtxTask<A, W> pTask){
                ctxPost(pTask);
            }

        }

        /**
         * init runs first so that starter is set before post binds with it. With no collected args
         * the task gets null Args, so the worker wraps it as a plain WorkTask instead of an
         * ArgTask. The method returns whether the bind was accepted.
         */
        public boolean ctxPost(CtxTask<A, W> pTask){
            // ensure service is running
            init();

            // bind to it to ensure task added
            WorkerServiceConnection<A, W> connect =
                    new WorkerServiceConnection<A, W>(mConsumer, pTask,
                            mTracker, args.size() == 0 ? null : addRefs(args));
            // a new map, so later puts neither reach this task nor change its key view
            args = new HashMap<String, Object>();

            return post(connect);
        }

        /**
         * The wrapping task does no work on the worker thread. It only returns pTask, which is
         * then run through the tracker on the return handler, after every earlier task on this
         * queue.
         */
        public void whileResumed(final Runner<A> pTask){
            ctxPost(
                    new CtxTask<A, W>(){
                        @Override
                        public Runner<A> ctxWork(WorkService<W> ws) {
                            return pTask;
                        }

                    });
        }

        public Pending<W> consumer(){
            return mConsumer;
        }
    }

    /**
     * Binder callers get this handle, and it forwards to mWorker, which must already be set when
     * post is called.
     */
    public class Worker {

        public void post(CtxTask<?, S> pTask, CtxTask.Args args){
            mWorker.post(pTask, args);
        }

    }

    public static class WorkerServiceConnection<A, S extends WorkService<S>> implements ServiceConnection{

        private static final long UNSET_EPOCH = -1;
        private WorkService<S>.WorkBinder mBinder;
        private Pending<S> toDo;

        /**
         * The epoch is assigned and the task is queued here, at construction and before binding,
         * so the order follows construction order and not connection order.
         */
        public WorkerServiceConnection(Pending<S> todos, CtxTask<A, S> pTask, CtxTask.Args pArgs){
            long epoch = todos.incProducer();

            pTask.assignEpoch(epoch);
            pTask.setArgs(pArgs);

            Log.i(TAG, "WorkerServiceConnection constructor. setting toDo: " +
                    todos + " adding " + pTask.getEpoch());
            toDo = todos;
            todos.queue().add(pTask);
        }

        public WorkerServiceConnection(Pending<S> todos,
                                       CtxTask<A, S> pTask,
                                       Runner<Runner<A>> retWrapper,
                                       CtxTask.Args pArgs){
            long epoch = todos.incProducer();

            pTask.assignEpoch(epoch);
            pTask.setArgs(pArgs).setTracker(retWrapper);

            Log.i(TAG, "WorkerServiceConnection constructor 2. setting toDo: " +
                    todos + " adding " + pTask.getEpoch());

            toDo = todos;
            todos.queue().add(pTask);
        }

        /**
         * This drains the shared queue. For example, with the consumer at 0 and epochs 0 and 1
         * queued, it posts 0 and moves the consumer to 1, then posts 1 and moves it to 2. A head
         * epoch above the consumer stops the drain and leaves the rest for a later connection, so
         * one connection may post tasks that other connections queued.
         */
        private void post(){
            Log.i(TAG, "WorkerServiceConnection.post start. todo: " + toDo);
            try {
                WorkService<S>.Worker worker = mBinder.getService();
                // start executing tasks
                // keep tasks executed in strict order

                Queue<CtxTask<?, S>> q = toDo.queue();
                CtxTask<?, S> next = q.peek();

                while (next != null){
                    long curEpoch = toDo.consumer();

                    if (next.getEpoch() > curEpoch){
                        Log.i(TAG, "WorkerServiceConnection.post. out of order tasks. curEpoch: " +
                                curEpoch + " next: " + next.getEpoch());

                        break;
                    } else if (next.getEpoch() <= curEpoch){
                        CtxTask.Args args = next.getArgs();
                        Log.i(TAG, "onServiceConneected. posting task with epoch: " + next.getEpoch());

                        worker.post(next, args);

                        // Only an exact match advances the consumer. A smaller epoch means the
                        // consumer has already moved past it.
                        if (next.getEpoch() == curEpoch){
                            toDo.incConsumer();
                        } else {
                            Log.e(TAG, "executed more tasks than have been posted " +
                                    "(or uninitialised task epoch): executed " + curEpoch + " posted: " +
                                    next.getEpoch());
                        }

                        q.remove();
                    }

                    next = q.peek();
                }

                // The connection always unbinds after a drain, but the service is asked to stop
                // only when no queued task was left behind.
                WorkService.ctx.unbindService(this);

                if (next == null){
                    // tryStop stops the service only when it was started without persistence.
                    mBinder.tryStop();
                }
            } catch (Exception x){
                Log.e(TAG, x, "ServiceConnection.onServiceConnected. exception: ");
            }

            Log.i(TAG, "WorkerServiceConnection.post end");
        }

        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = (WorkService<S>.WorkBinder) service;

            synchronized (READY_LOCK){
                if (!mBinder.ready()){
                    mBinder.postpone(this);
                    return;
                }
            }

            post();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Nothing
        }
    }

    /**
     * ready, postpone and tryStop are private, but the enclosing class and its nested classes can
     * still reach them, and WorkerServiceConnection calls them.
     */
    public class WorkBinder extends Binder {
        public Worker getService() {
            // Each call makes a new Worker, but all of them forward to the same mWorker.
            return new Worker();
        }

        private boolean ready(){
            return mReady;
        }

        private void postpone(WorkerServiceConnection<?, ?> pWSC){
            pending.add(pWSC);
        }

        private void tryStop(){
            if (!mPersist){
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * onBind hands out this one binder to every client.
     */
    private final IBinder mBinder = new WorkBinder();

    /**
     * A hook for subclasses. It runs at the end of onCreate, after serviceContext and uiHandler
     * are set.
     */
    public void onCreateMore(Context ctx){
        // override
    }

    public void onDestroyMore(){
        // override
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate ");
        super.onCreate();

        serviceContext = this;

        uiHandler = new Handler();

        onCreateMore(serviceContext);

        Log.v(TAG, "onCreate end");
    }

    public static Handler getUIHandler(){
        return uiHandler;
    }

    public static Context getContext(){
        return serviceContext;
    }

    /**
     * mWorker is cleared so that a later onStartCommand builds a new thread and reads the persist
     * flag again.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy ");

        if (mWorker != null){
            mWorker.quit();
            mWorker = null;
        }

        onDestroyMore();

        super.onDestroy();
    }

    /**
     * A single instance returned by the static put, so that deprecated callers can chain post.
     */
    private static final WorkProxy proxy = new WorkProxy();

    public static class WorkProxy{

        private WorkProxy(){
            // disallow outside inst
        }

        /**
         * Posts the incoming Task to the service
         * @param pTask task to be executed on the service
         */
        @Deprecated
        public <A extends Activity, S extends WorkService<S>> void post(Task<A, S> pTask){
            WorkService.post(pTask);
        }

        @Deprecated
        public <A extends Activity, S extends WorkService<S>> void post(Runner<Runner<A>> pRet,
                                                           CtxTask<A, S> pTask){
            WorkService.post(pRet, pTask);
        }

    }

    /**
     * Values set through the static put collect here and go to the next deprecated post.
     * post(connect) replaces the map after each bind attempt.
     */
    protected static Map<String, Object> args = new HashMap<String, Object>();

    public static<T extends Context> WorkProxy put(String tag, Object val){
        args.put(tag, val);

        return proxy;
    }

    /**
     * The one queue shared by all deprecated posts. It is cast to each caller's service type.
     */
    private static Pending<?> toDos = new TaskConsumer<>();
    private static Map TO_DOS = null;

    /**
     * The Intent extra key that carries the persist flag.
     */
    private static String PERSIST = TAG + ".persist";

    /**
     * This queues a task whose ctxWork returns null. WorkThread's finish therefore skips the
     * tracker, and the task only passes through the queue in order.
     */
    @Deprecated
    public static<A extends Activity, S extends WorkService<S>>
    void cont(){
        post(new Runner<Runner<A>>() {
            @Override
            public void run(Runner<A> pSub) {
                pSub.run(null);
            }
        },
        new CtxTask<A, S>(){

            @Override
            public Runner<A> ctxWork(WorkService<S> ws) {
                return null;
            }
        });
    }

    /**
     * Called by client to send tasks to the service
     * @param pTask the outgoing tasks to be sent
     */
    @Deprecated
    public static<T, S extends WorkService<S>> boolean post(Task<T, S> pTask){
        WorkerServiceConnection<T, S> connect =
                new WorkerServiceConnection<T, S>((Pending<S>) toDos, pTask,
                 args.size() == 0 ? null : addRefs(args));

        return post(connect);
    }

    @Deprecated
    public static <T, S extends WorkService<S>> boolean post(Runner<Runner<T>> pRet,
                                          CtxTask<T, S> pTask){
        WorkerServiceConnection<T, S> connect =
                new WorkerServiceConnection<T, S>((Pending<S>) toDos, pTask, pRet,
                        args.size() == 0 ? null : addRefs(args));

        return post(connect);
    }

    /**
     * The bind uses BIND_AUTO_CREATE with the current starter. A null ctx or a failing bind throws
     * inside the try, and the exception is logged. Either case makes the method return false, and
     * the finally block still replaces the static args.
     */
    protected static <T, S extends WorkService<S>>
    boolean post(WorkerServiceConnection<T, S> pConnect){
        boolean status = false;

        try {
            if (!ctx.bindService(starter, pConnect, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "onStartClient. bindService returns false -- have you declared the WorkService in AndroidManifest.xml");
            } else {
                status = true;
                Log.i(TAG, "onStartClient. bindService returns true");
            }
        } catch (Exception e){
            Log.e(TAG, e, "onStartClient. bindService exception, ctx: " + ctx);
        } finally {
            // clear the arguments so have a clean new map -- new addition of args will not interfere
            // with the old set if it cannot be bound
            args = new HashMap<String, Object>();
        }

        return status;
    }

    public static boolean isRunning(){
        return ctx != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent pStart, int pFlags, int pStartId){
        // the worker thread is created only once; later start commands reuse it
        if (mWorker == null){
            // The persist flag is true when the extra is absent.
            mPersist = pStart.getBooleanExtra(PERSIST, Boolean.TRUE);

            mWorker = new WorkThread<S>(this, uiHandler, mPersist) {

                @Override
                public void onReady(Handler pWorker){
                    // The thread starts in its constructor, so this can run before
                    // onStartCommand has assigned it; the connections drained here use mWorker.
                    mWorker = this;
                    // post the connections that were bound before the worker was ready
                    final List<WorkerServiceConnection<?, ?>> copy;

                    // The copy is posted outside the lock, so draining does not block connections
                    // that are checking readiness. It drains on the main thread, as connections
                    // that see ready do, so two drains of a queue never run at once.
                    synchronized (READY_LOCK){
                        copy = new LinkedList<WorkerServiceConnection<?, ?>>(pending);
                        mReady = true;
                        Log.i(TAG, "onStartCommand. clearing pending");
                        pending.clear();
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (WorkerServiceConnection<?, ?> r: copy){
                                r.post();
                            }
                        }
                    });

                }
            };
        }

        // If the process is killed, Android restarts the service and redelivers the last Intent,
        // which arrives here again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Starts the service so that it persists after its tasks complete
     * @param ctx context used to obtain the application context
     */
    @Deprecated
    public static void start(Context ctx){
        // The first stored context is kept. The Intent is rebuilt every time, aimed at WorkService
        // itself, with persistence on.
        if (WorkService.ctx == null){
            WorkService.ctx = ctx.getApplicationContext();
        }
        WorkService.starter = new Intent(WorkService.ctx, WorkService.class);
        WorkService.starter.putExtra(PERSIST, Boolean.TRUE);

        Log.i(TAG, "start. starting");
        WorkService.ctx.startService(WorkService.starter);
    }

    @Deprecated
    public static void quit(Context ctx){
        Log.i(TAG, "WorkService.quit. about to stop service");
        ctx.getApplicationContext().stopService(WorkService.starter);
    }

    public static void pause(){
        // could implement later
    }
}
