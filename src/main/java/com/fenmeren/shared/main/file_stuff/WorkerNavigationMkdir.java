/*
 * Creates a named folder through the manager and adds the returned item to the cached listing
 * instead of reloading it.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationMkdir extends WorkerNavigation {

	public WorkerNavigationMkdir(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		if ((args == null) || (args.length != 1) || !(args[0] instanceof String)) { 
			throw new IllegalArgumentException("Wrong paramters.");
		}
		String name = ((String) args[0]);
		Item result = this.data.manager.createFolder(name);
		if (result == null) {
			// A null item is turned into the error shown by the browser.
			throw new NullPointerException("Can't create folder \"" + name + "\".");
		}
		this.data.manager.addToCachedListing(result);
	}
}
