package com.fenmeren.shared.main.file_stuff;

/**
 * One entry of a folder listing.
 */
final class Item {

	/** TRUE for a folder, FALSE for a file, null when it is neither */
	public final Boolean type;

	public final String name;

	/** last change, in milliseconds since the epoch */
	public final long date;

	/** size in bytes */
	public final long size;

	public Item(Boolean type, String name, long date, long size) {
		this.type = type;
		this.name = name;
		this.date = date;
		this.size = size;
	}

	public final boolean isPath() { return Boolean.TRUE.equals(type); }

	public final boolean isFile() { return Boolean.FALSE.equals(type); }

	public final boolean isNone() { return type == null; }
}
