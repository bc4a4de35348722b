/*
 * Moves up one folder level and reloads the listing; if the path cannot go up, the error makes the
 * base restore it.
 */
package com.fenmeren.shared.main.file_stuff;

import java.io.IOException;

final class WorkerNavigationLeave extends WorkerNavigation {

	public WorkerNavigationLeave(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		if (!this.data.manager.path.upLevel()) {
			throw new IOException("Can't leave folder level.");
		}
		this.data.manager.getItemListing();
	}

}
