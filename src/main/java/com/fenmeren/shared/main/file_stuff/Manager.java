package com.fenmeren.shared.main.file_stuff;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File manager class. This performs file interactions with the local or a remote unit.
 * When remote, the implemented class is responsible of caching the related data.
 * When not responding, an exception is thrown.
 * If the connection window is implied, then the implemented class has to handle it.
 */
abstract class Manager {
	
	/** the current {@link Path} */
	protected final Path path;
	
	/** the chRoot {@link Path} */
	private final Path root;
	
	/** the current listing ({@link Items}) */
	private final Items list;

	/** the current push {@link Path} */
	private final Path push;
	
	/**
	 * Class Constructor.
	 * @param root	the {@link Path} of the chRoot.
	 */
	public Manager(String root) {
		super();
		this.path = new Path(root);
		this.root = new Path(root);
		this.list = new Items();
		this.push = new Path();
	}
	
	//////// Attributes ////////
	
	/**
	 * Checks a {@link Path} against the chRoot.
	 * @param p		the {@link Path} to check.
	 * @return		<code>true</code> when the chRoot is the root or the
	 * 				{@link Path} lies under the chRoot, <code>false</code> otherwise.
	 */
	public final boolean isPathInsideChRoot(Path p) {
		if (root.isRoot()) return true; else
			return (new Path(p)).toString().startsWith(root.toString());
	}
	
	/**
	 * Checks whether we're in chRoot or not.
	 * @return		true when the chRoot is reached, false otherwise.
	 */
	public final boolean isChRoot() {
		return path.equals(root);
	}
	
	/**
	 * Retrieves a {@link Path} pointing to the current value.
	 * @return				a new path pointing to the current one.
	 */
	public final Path getCurrentPath() {
		return new Path(path);
	}
	
	/**
	 * Stores the current path to be reassumed later at need.
	 */
	public final void pushCurrentPath() {
		push.setPath(path.toString());
	}
	
	/**
	 * Reassumes the path stored previously.
	 */
	public final void popCurrentPath() {
		path.setPath(push.toString());		
	}
	
	//////// Cache handling ////////
	
	/**
	 * Retrieves a copy of the last listing to not get stuck on
	 * acquiring a new one.
	 * @return		the cached listing.
	 */
	public final Items getCachedListing() {
		synchronized (list) {
			return new Items(list);
		}
	}
	
	/**
	 * Adds a new {@link Item} to the cached listing.
	 * @param item	the {@link Item} to add.
	 * @return		whether is was added or not.
	 */
	public final boolean addToCachedListing(Item item) {
		synchronized (list) {
			return list.add(item);
		}
	}
	
	/**
	 * Sets the cached listing.
	 * @param items	the new listing of {@link Items}.
	 * @return		the new listing of {@link Items}.
	 */
	protected final Items setCachedListing(Items items) {
		synchronized (list) {
			list.clear();
			items.sort();
			if (items != null) list.addAll(items);
			return items;
		}
	}

	/**
	 * Clears the last listing.
	 */
	protected final void clrCachedListing() {
		synchronized (list) {
			list.clear();
		}
	}
	
	//////// Connection handling ////////
	
	/**
	 * Checks if this manager works with the need of a connection.
	 * @return			true if it needs to connect,
	 * 					false otherwise.
	 */
	public abstract boolean requireConnection();
	
	/**
	 * Checks if the current connection status is UP.
	 * @return			true if it is connected,
	 * 					false otherwise.
	 */
	public abstract boolean isConnected();

	/**
	 * Checks if a connection is currently being established.
	 * @return			true if it is connecting,
	 * 					false otherwise.
	 */
	public abstract boolean isConnecting();

	/**
	 * Retrieves the last used account to caller {@link Context}.
	 * @param ctx		the caller's {@link Context}.
	 * @return			the last account, formatted for showing
	 *					(according to the current handling manager).
	 */
	public abstract String lastAccount(Context ctx);
	
	/**
	 * Retrieves all the stored accounts for the current
	 * {@link ManagerType}, visible to the caller {@link Context}.
	 * @param ctx		the caller's {@link Context}.
	 * @return			the list of available accounts, formatted for showing
	 *					(according to the current handling manager).
	 */
	public abstract String[] listAccounts(Context ctx);
	
	/**
	 * Dials to a remote target folder.
	 * @param ctx		the caller's {@link Context}.
	 * @param account	the desired user account (according to the current manager).
	 * @return			true when successful,
	 * 					false otherwise.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract boolean connect(Context ctx, String account) throws Throwable;
	
	/**
	 * Ends the active connection.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract void disconnect() throws Throwable;
	
	/**
	 * Deletes the create account and the related credential.
	 * @param ctx		the caller's {@link Context}.
	 * @param account	the desired user account to remove (according to the current manager).
	 * @return			whether the account was removed.
	 */
	public abstract boolean deleteAccount(Context ctx, String account);
	
	//////// Path handling ////////
	
	/**
	 * Retrieves an {@link Items} for all the current folder items.
	 * @return				a listing of current items.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract Items getItemListing() throws Throwable;
	
	/**
	 * Creates a new folder.
	 * @param name			the desired item name.
	 * @return				the created item.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract Item createFolder(String name) throws Throwable;
	
	/**
	 * Opens an existing file.
	 * @param name			the desired file name.
	 * @return				the stream to read the file.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract InputStream openFile(String name) throws Throwable;
	
	/**
	 * Creates a new file.
	 * @param name			the desired file name.
	 * @return				the newly created file.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract OutputStream makeFile(String name) throws Throwable;
	
	/**
	 * Deletes an item according to its name.
	 * @param name			the desired item name.
	 * @return				whether the item was deleted.
	 * @throws Throwable when some exception occurs.
	 */
	public abstract boolean deleteItem(String name) throws Throwable;
	
}
