/*
 * Reads the named file through the manager, decrypts it with the password and imports the XML into
 * the database; the raw file stream is closed even on failure.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseDumper;

import java.io.InputStream;

final class WorkerSettingsLoad extends WorkerSettings {

	public WorkerSettingsLoad(HandlerData data) {
		super(data);
	}

	@Override
	protected final void onCoreExecute(Object... args) throws Throwable {
		super.onCoreExecute(args);
		InputStream file = this.data.manager.openFile(name);
		try {
			InputStream stream = FenmerenConfigurationFile.decryptStream(file, pass);
			DatabaseDumper.importFromXML(db, stream);
		} finally {
			file.close();
		}
	}
}
