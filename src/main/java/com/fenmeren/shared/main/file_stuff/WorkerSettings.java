/*
 * Shared base for settings-file workers: checks for three arguments and the global database
 * handler, then stores the file name and password for subclasses to use after calling this method.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseHandler;
import com.fenmeren.shared.main.ProfileListActivity;

abstract class WorkerSettings extends Worker {

	protected final DatabaseHandler db;
	protected String name;
	protected String pass;

	public WorkerSettings(HandlerData data) {
		super(data);
		db = ProfileListActivity.DATABASE_HANDLER;
	}

	@Override
	protected void onCoreExecute(Object... args) throws Throwable {
		// The third argument's type is left to subclasses.
		if ((args == null) || (args.length != 3) || !(args[0] instanceof String) || !(args[1] instanceof String)) {
			throw new IllegalArgumentException("Wrong paramters.");
		}
		if (db == null) {
			throw new NullPointerException("Database handler is null.");
		}
		name = (String) args[0];
		pass = (String) args[1];
	}
}
