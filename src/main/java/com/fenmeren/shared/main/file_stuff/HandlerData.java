package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal working data for the {@link FileManager}.
 * 
 * @internal
 */
final class HandlerData {

	/** the current {@link Manager} */
	public final Manager manager;
	
	/** the current {@link ManagerType} */
	public final ManagerType type;

	/** the current parallel Worker task (if any) */
	private final AtomicReference<Worker> worker;
	
	/** the attached fragment (or null) */
	private final AtomicReference<FragmentFileBrowser> fragment;

	/**
	 * Class Constructor.
	 */
	protected HandlerData(ManagerType mt) {
		Manager m = null;
		try { m = mt.getManagerClass().newInstance(); }
		catch (Throwable t) {}
		manager = m;
		type = mt;
		worker = new AtomicReference<Worker>();
		fragment = new AtomicReference<FragmentFileBrowser>();
	}

	/**
	 * Retrieves a reference to the current Activity (if available).
	 * @return	the current Activity ( or null ).
	 */
	public final Activity getActivity() {
		FragmentFileBrowser f = getAttachedFragment();
		return (f==null ? null : f.getActivity());
	}
	
	/**
	 * Attaches a fragment to this handler.
	 */
	public final void attachFragment(FragmentFileBrowser f) {
		fragment.set(f);
	}
	
	/**
	 * Detaches the (eventual) attached fragment.
	 */
	public final void detachFragment() {
		fragment.set(null);
	}
	
	/**
	 * Retrieves the current fragment attached (if any).
	 * @return the current fragment attached (or null).
	 */
	public final FragmentFileBrowser getAttachedFragment() {
		return fragment.get();
	}
	
	/**
	 * Retrieves the current value for the working state of this handler.
	 * @return	true when a Worker is running, false otherwise.
	 */
	public final boolean isWorking() {
		return (worker.get() != null);
	}
	
	/**
	 * Starts a new Worker task.
	 * @param clazz		the class for the Worker.
	 * @return			true when the Worker is correctly spawned,
	 *					false otherwise.
	 */
	public final boolean startWork(Class<? extends Worker> clazz) {
		return startWork(clazz, new Object[0]);
	}
	
	/**
	 * Starts a new Worker task.
	 * @param clazz		the class for the Worker.
	 * @param params	the parameters (if needed).
	 * @return			true when the Worker is correctly spawned,
	 *					false otherwise.
	 */
	public final boolean startWork(Class<? extends Worker> clazz, Object... params) {
		synchronized (worker) {
			if (isWorking()) return false;
			try {
				Worker w = clazz.getDeclaredConstructor(HandlerData.class)
						.newInstance(this);
				if (!worker.compareAndSet(null, w)) return false;
				
				if (WorkerSettings.class.isAssignableFrom(clazz))
					((FragmentActivity)getActivity()).supportInvalidateOptionsMenu();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				else w.execute(params);
				return true;
			} catch (Throwable t) { worker.set(null); return false; }
		}
	}

	/**
	 * Retrieves the current working status of this handler.
	 * @return	true when a Worker is running and
	 * 			it handles the loading/saving of the favorites,
	 * 			false otherwise.
	 */
	protected final boolean isLoadingOrSaving() {
		return worker.get() instanceof WorkerSettings;
	}
	
	/**
	 * Clears the stored worker task only if the one
	 * passed as parameter is the same as the current value.
	 * To be called as soon as a task is finished.
	 * @param w		the Worker used.
	 * @return		whether the value was actually cleared.
	 */
	protected final boolean clearWorker(Worker w) {
		return worker.compareAndSet(w, null);
	}
	
}
