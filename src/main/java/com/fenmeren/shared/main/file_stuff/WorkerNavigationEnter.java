/*
 * Descends into the named folder by adding one level to the manager's path, then reloads the
 * listing; a rejected level throws, so the path is restored.
 */
package com.fenmeren.shared.main.file_stuff;

import java.io.IOException;

final class WorkerNavigationEnter extends WorkerNavigation {

	public WorkerNavigationEnter(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		if ((args == null) || (args.length != 1) || !(args[0] instanceof String)) {
			throw new IllegalArgumentException("Wrong parameters.");
		}
		if (!this.data.manager.path.addLevel((String) args[0])) {
			throw new IOException("Can't add folder level.");
		}
		this.data.manager.getItemListing();
	}
}
