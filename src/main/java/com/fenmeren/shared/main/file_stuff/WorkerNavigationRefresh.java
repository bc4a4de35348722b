/*
 * Reloads the current folder's listing; the navigation base pushes and pops the path around it.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationRefresh extends WorkerNavigation {

	public WorkerNavigationRefresh(HandlerData data ) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		this.data.manager.getItemListing();
	}
}
