package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.R;

/**
 * List of the available {@link Manager}s used by the {@link FileManager}.
 */
enum ManagerType {

	/** refer to accessing files on the smartphone memory storage */
	MT_LOCAL,

	/** refer to accessing files on a remote Google Drive server */
	MT_GOOGLEDRIVE,

	/** refer to accessing files on a remote Dropbox server */
	MT_DROPBOX,
	
	;

	/**
	 * Retrieves the {@link Manager} class responsible for this element.
	 * @return	The {@link Manager} class.
	 */
	public final Class<? extends Manager> getManagerClass() {
		switch (this) {
		case MT_LOCAL:
			return Manager_Local.class;
		case MT_GOOGLEDRIVE:
			return Manager_GoogleDrive.class;
		case MT_DROPBOX:
			return Manager_Dropbox.class;
		}
		return null;
	}
	
	/**
	 * Retrieves the (display) text for this element.
	 * @return	The identifier for the string.
	 */
	public final int getTextResource() {
		switch (this) {
		case MT_LOCAL:
			return R.string.fman_target_local;
		case MT_GOOGLEDRIVE:
			return R.string.fman_target_googledrive;
		case MT_DROPBOX:
			return R.string.fman_target_dropbox;
		}
		return 0;
	}
	
	/**
	 * Retrieves the (display) icon for this element.
	 * @return	The identifier for the drawable.
	 */
	public final int getIconResource() {
		switch (this) {
		case MT_LOCAL:
			return R.drawable.fman_target_local;
		case MT_GOOGLEDRIVE:
			return R.drawable.fman_target_googledrive;
		case MT_DROPBOX:
			return R.drawable.fman_target_dropbox;
		}
		return 0;
	}
	
}
