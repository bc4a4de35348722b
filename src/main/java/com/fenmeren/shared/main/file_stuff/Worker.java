package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Base for file browser tasks. Any Throwable from onCoreExecute becomes the task result and goes
 * to the attached fragment on the UI thread; null means success.
 */
abstract class Worker extends AsyncTask<Object, Void, Throwable> {

	protected final HandlerData data;
	protected final Activity activity;

	public Worker(HandlerData data) {
		this.data = data;
		this.activity = ((data == null) ? null : data.getActivity());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.UI_setWorking(true);
	}

	@Override
	protected final Throwable doInBackground(Object... args) {
		try {
			this.onCoreExecute(args);
			return null;
		} catch (Throwable ex) {
			return ex;
		}
	}

	@Override
	protected void onPostExecute(Throwable ex) {
		// Working mode is switched off and this worker cleared from data before the fragment is
		// told the outcome.
		FragmentFileBrowser fragment = this.UI_setWorking(false);
		if (fragment != null) {
			fragment.onWorkerCompleted(this, ex);
		}
		super.onPostExecute(ex);
	}

	/**
	 * Special method to be overriden by subclass to trigger a background task
	 * completely separated from the UI thread.
	 * 
	 * @param args
	 *            Parameters to be treated by the worker.
	 * @throws Throwable
	 *             Error to be displayed on UI after the completion of the
	 *             worker.
	 */
	protected abstract void onCoreExecute(Object... args) throws Throwable;

	// PRIVATE AUXILIARY METHODS

	/**
	 * Auxiliary method to set file browser fragment status and UI on and off
	 * working mode.
	 * 
	 * @param working
	 *            true if worker is working.
	 * @return fragment attached to the adapter even after working mode
	 */
	private final FragmentFileBrowser UI_setWorking(boolean working) {
		FragmentFileBrowser fragment = this.data.getAttachedFragment();
		if (fragment != null) {
			fragment.setWorkingUI(working);
		}
		// The worker is released only when leaving working mode, even when no fragment is
		// attached.
		if (!working) {
			this.data.clearWorker(this);
		}
		return fragment;
	}
}
