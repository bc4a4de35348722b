/*
 * Lists and edits a directory tree on the device's file system for the file browser, using java.io
 * on the current path. Its starting root is external storage when mounted, read-only included, and
 * otherwise the app's private files directory recorded by initialize, so initialize must run
 * before the constructor for that fallback to be set.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class Manager_Local extends ManagerWoutConnection
   {
	/**
	 * Stays null until initialize gets a non-null context, and is set only once.
	 */
	private static String PRIVATE_DIRECTORY = null;
	public static final synchronized void initialize(Context context) { if (PRIVATE_DIRECTORY == null && context != null) PRIVATE_DIRECTORY = context.getFilesDir().getAbsolutePath(); }

	public Manager_Local()
		{
		super(getSDCardRoot());
		}

	@Override
	public final Items getItemListing() throws Throwable
		{
		// listFiles gives null for a missing or unreadable directory, which yields an empty
		// listing.
		File[] result = new File(path.toString()).listFiles();
		Items list = new Items();
		if (result != null) for (File entry: result) if (entry != null) list.add(createItem(entry));
		return setCachedListing(list);
		}

	@Override
	public final Item createFolder(final String name) throws Throwable
		{
		File new_folder = new File(path.toString(), name);
		// mkdir fails when the folder exists or its parent is missing, and null is returned then.
		return (new_folder.mkdir() ? createItem(new_folder) : null);
		}

	@Override
	public final InputStream openFile(final String filename) throws Throwable
		{
		return new FileInputStream(new File(path.toString(), filename));
		}

	@Override
	public final OutputStream makeFile(final String filename) throws Throwable
		{
		return new FileOutputStream(new File(path.toString(), filename));
		}

	@Override
	public final boolean deleteItem(final String filename) throws Throwable
		{
		return new File(path.toString(), filename).delete();
		}

	private static final Item createItem(File tmp_f)
		{
		boolean is_dir = tmp_f.isDirectory(), is_file = tmp_f.isFile();
		// TRUE for a directory, FALSE for a regular file, null when it is neither, such as a
		// missing entry.
		Boolean type = (is_dir && !is_file ? Boolean.TRUE : (!is_dir && is_file ? Boolean.FALSE : null));
		return new Item(type, tmp_f.getName(), tmp_f.lastModified(), tmp_f.length());
		}

	private static final String getSDCardRoot()
		{
		String state = Environment.MEDIA_MOUNTED;
		// If the state can't be read, storage is treated as mounted.
		try { state = Environment.getExternalStorageState(); }
		catch (Throwable t) { }
		if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			return PRIVATE_DIRECTORY;
		else return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
