/*
 * Connects the manager to the remote service and loads its listing; a refused connection throws,
 * so the base restores the path.
 */
package com.fenmeren.shared.main.file_stuff;

import java.net.ConnectException;

final class WorkerNavigationConnect extends WorkerNavigation {

	public WorkerNavigationConnect(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		// Any other arguments connect with a null password.
		String password = ((args == null) || (args.length != 1) || !(args[0] instanceof String)) ? null : ((String) args[0]);
		if (!this.data.manager.connect(this.activity, password)) {
			throw new ConnectException("Can't connect to remote service.");
		}
		this.data.manager.getItemListing();
	}
}
