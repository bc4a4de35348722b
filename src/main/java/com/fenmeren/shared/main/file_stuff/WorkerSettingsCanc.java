/*
 * Deletes the named item through the manager and reloads the listing; on success the browser is
 * redrawn here, since the settings base does not redraw it.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerSettingsCanc extends WorkerSettings {

	public WorkerSettingsCanc(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		super.onCoreExecute(args);
		this.data.manager.deleteItem(name);
		this.data.manager.getItemListing();
	}

	@Override
	protected void onPostExecute(Throwable ex) {
		if (ex == null) {
			FragmentFileBrowser fragment = data.getAttachedFragment();
			if (fragment != null) {
				fragment.setBrowserUI(this.data.manager);
			}
		}
		super.onPostExecute(ex);
	}
}
