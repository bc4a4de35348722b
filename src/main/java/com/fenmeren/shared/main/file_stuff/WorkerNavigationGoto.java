/*
 * Jumps to a given Path by setting the manager's path from its string form, then reloads the
 * listing.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationGoto extends WorkerNavigation {

	public WorkerNavigationGoto(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		if ((args == null) || (args.length != 1) || !(args[0] instanceof Path)) {
			throw new IllegalArgumentException("Wrong paramters.");
		}
		this.data.manager.path.setPath(args[0].toString());
		this.data.manager.getItemListing();
	}
}
