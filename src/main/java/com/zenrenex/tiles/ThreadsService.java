package com.zenrenex.tiles;

import android.app.Activity;
import android.os.Bundle;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;

import java.util.HashMap;
import java.util.Map;

public class ThreadsService extends WorkService<ThreadsService> {
	private static final String TAG = ThreadsService.class.getName();
	
	/**
	 * Keyed by activity class name and created lazily on the first call.
	 */
	private static Map<String, Pending<ThreadsService>> TO_DOS = null;
	
	@SuppressWarnings("unchecked")
	public static <A> ToDos<A, ThreadsService> 
			getThreadsServiceToDos(Activity act, A arg, Bundle savedInstance) {
		
		ToDos<A, ThreadsService> res;
		if (TO_DOS == null){
			TO_DOS = new HashMap<String, Pending<ThreadsService>>();
		}

		// one consumer per activity class
		String key = act.getClass().getName();
		if (TO_DOS.containsKey(key)){
			res = new ToDos<A, ThreadsService>(
					act,
					arg,
					savedInstance,
					ThreadsService.class,
					TO_DOS.get(key)
				);
		} else {
			res = new ToDos<A, ThreadsService>(
					act,
					arg,
					savedInstance,
					ThreadsService.class
				){
				public boolean ctxPost(CtxTask<A, ThreadsService> task) {
					init();
					// With no args, null is passed rather than calling WorkService.addRefs.
					return ThreadsService.post(new WorkerServiceConnection(
							consumer(),
							task,
							mTracker,
							args.size() == 0 ? null : WorkService.addRefs(args)
						));
				}
			};

			// Stored so later calls for this activity class share the same consumer.
			TO_DOS.put(key, res.consumer());
		}
		return res;
	}
	
	public static <A extends Activity> ToDos<A, ThreadsService> 
	getThreadsServiceToDos(A act, Bundle savedInstance) {
		// The activity itself is passed as the task argument.
		return getThreadsServiceToDos(act, act, savedInstance);
	}
}
