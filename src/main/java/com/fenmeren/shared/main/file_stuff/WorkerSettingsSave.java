/*
 * Exports the database as XML through an encrypting stream into a file made by the manager,
 * flushing before the underlying file is closed.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseDumper;
import com.fenmeren.shared.main.ProfileListActivity;

import java.io.OutputStream;

final class WorkerSettingsSave extends WorkerSettings {

	public WorkerSettingsSave(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		super.onCoreExecute(args);
		int[] ids = null;
		// The third argument lists ids separated by '|', so "3|7" gives {3, 7}; an empty string
		// gives an empty array and a non-String leaves ids null.
		if (args[2] instanceof String) {
			String txt = ((String) args[2]);
			if (!txt.isEmpty()) {
				String[] array = txt.split("\\|");
				ids = new int[array.length];
				for (int i = 0; i < array.length; i++) {
					ids[i] = Integer.parseInt(array[i]);
				}
			} else {
				ids = new int[0];
			}
		}
		OutputStream file = this.data.manager.makeFile(name);
		try {
			OutputStream stream = FenmerenConfigurationFile.encryptStream(file, pass);
			DatabaseDumper.exportToXML(db, ProfileListActivity.GLOBAL, ids, stream);
			stream.flush();
		} finally {
			file.close();
		}
	}
}
