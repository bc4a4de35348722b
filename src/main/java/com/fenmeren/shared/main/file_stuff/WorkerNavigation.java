/*
 * Base for navigation workers: the current path is pushed before the background step, then on
 * success the browser is redrawn from the manager, and on failure the saved path is popped back.
 */
package com.fenmeren.shared.main.file_stuff;

abstract class WorkerNavigation extends Worker {

	public WorkerNavigation(HandlerData data) {
		super(data);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.data.manager.pushCurrentPath();
	}

	@Override
	protected void onPostExecute(Throwable ex) {
		if (ex == null) {
			FragmentFileBrowser fragment = data.getAttachedFragment();
			if (fragment != null) {
				fragment.setBrowserUI(this.data.manager);
			}
		} else {
			this.data.manager.popCurrentPath();
		}
		super.onPostExecute(ex);
	}
}
