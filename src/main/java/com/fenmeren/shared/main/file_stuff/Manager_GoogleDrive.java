/*
 * Gives the file browser access to the app's folder on Google Drive through a GoogleApiClient.
 * connect blocks on the connected monitor until one of the connection callbacks, or the result of
 * a sign-in activity, calls unlock_connect. The pulse methods then reconnect or disconnect the
 * client once a connection has succeeded. Listing, folder creation and file creation record Drive
 * IDs in gid_cache under slash-separated path keys, and the file operations look IDs up only
 * there, so a folder's children must be listed or created before they can be reached. Files are
 * read and written through stream wrappers that release or commit the Drive contents on close.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.plus.Plus;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class Manager_GoogleDrive extends ManagerWithConnection implements IPulseable, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
   {
	private static final String SLASH = Path.DIV_STR;
	private static final String PREF_NAME = "GDrive_LCF";
	/**
	 * Tags the sign-in resolution activity started in onConnectionFailed, so
	 * onActivityResult_pulse ignores results for other requests.
	 */
	private static final int REQUEST_CODE = 0x00001001;
	private static final Scope API_SCOPE = Drive.SCOPE_APPFOLDER;
	/**
	 * Doubles as the monitor that connect waits on: unlock_connect sets it to the connection
	 * outcome and wakes the waiter. While it is true, the pulse methods reconnect and disconnect
	 * the client.
	 */
	private final AtomicBoolean connected = new AtomicBoolean();
	/**
	 * Set when a connection failure asks for sign-in, meaning the user picks an account; connect
	 * reads and clears it to decide whether to force an account choice.
	 */
	private final AtomicBoolean acc_selected = new AtomicBoolean();
	/**
	 * Maps keys built from the current path's string form plus a title, such as "/docs/" for a
	 * folder or "/docs/notes.xml" for a file, to Drive IDs; only folder keys end with a slash.
	 */
	private final HashMap<String, DriveId> gid_cache = new HashMap<String, DriveId>();
	private final AtomicReference<GoogleApiClient> GoogleAPI = new AtomicReference<GoogleApiClient>();
	/**
	 * Kept for onConnectionFailed, which casts it to Activity to start the sign-in resolution.
	 */
	private Context last_context;

	public Manager_GoogleDrive()
		{
		super(null);
		}

	@Override
	protected final String preferenceName()
		{
		return PREF_NAME;
		}

	@Override
	public final boolean isConnected()
		{
		GoogleApiClient api = getAPI();
		// The flag must agree as well, since only a successful callback through unlock_connect
		// sets it true.
		return (api != null && api.isConnected() && connected.get());
		}

	@Override
	public final boolean isConnecting()
		{
		GoogleApiClient api = getAPI();
		return (api != null && api.isConnecting());
		}

	@Override
	public final void onStart_pulse()
		{
		// Does nothing until a connection has succeeded, so a client that failed or is still
		// connecting is left alone.
		if (!connected.get()) return;
		try { GoogleApiClient api = getAPI(); if (api != null) api.connect(); }
		catch (Throwable e) {}
		}

	@Override
	public final void onStop_pulse()
		{
		if (!connected.get()) return;
		try { GoogleApiClient api = getAPI(); if (api != null) api.disconnect(); }
		catch (Throwable e) {}
		}

	@Override
	public final void onActivityResult_pulse(int requestCode, int resultCode, Intent data)
		{
		// A cancelled or failed sign-in wakes connect with failure; a successful one retries the
		// connection while connect keeps waiting.
		if (requestCode != REQUEST_CODE) return;
		if (resultCode != Activity.RESULT_OK) unlock_connect(false);
		else api_connect();
		}

	@Override
	public final boolean connect(Context context, String address) throws Throwable
		{
		// Returns false instead of building a second client while one is live or pending.
		if (isConnected() || isConnecting()) return false;
		connected.set(false);
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
			.addApi(Plus.API).addApi(Drive.API).addScope(API_SCOPE)
			.addConnectionCallbacks(this).addOnConnectionFailedListener(this);
		// A known address selects its account through accountToken; otherwise the default account
		// is used, which may be cleared below.
		if (address != null) builder.setAccountName(accountToken(address));
		else builder.useDefaultAccount();
		GoogleApiClient client = builder.build();
		last_context = context;
		GoogleAPI.set(client);
		// client.connect is called while holding the monitor, so a callback's notify in
		// unlock_connect cannot happen before this thread is waiting; the thread then blocks until
		// a callback or activity result reports the outcome.
		synchronized (connected) { client.connect(); connected.wait(); }
		// With no address and no sign-in prompt shown, the connection went through a remembered
		// default account; clearing it and reconnecting makes the user choose an account, and the
		// thread waits again. acc_selected is reset either way.
		if (!acc_selected.getAndSet(false) && address == null && isConnected())
			try { synchronized (connected) { client.clearDefaultAccountAndReconnect(); connected.set(false); connected.wait(); } }
			finally { acc_selected.set(false); }
		// On failure the client and context are dropped, so later calls see no client.
		if (!isConnected()) { GoogleAPI.set(null); last_context = null; return false; }
		String account = Plus.AccountApi.getAccountName(client);
		// The account name from the Plus API serves as both arguments to addAccount.
		String token = addAccount(context, account, account);
		// The account just used, a newly added one included, is saved as the last one used.
		if (token != null) saveLastAccount(context, token); 
		return true;
		}

	@Override
	public final void disconnect() throws Throwable
		{
		GoogleApiClient api = getAPI();
		if (api != null) api.disconnect();
		connected.set(false);
		GoogleAPI.set(null);
		last_context = null;
		// The ID cache is emptied so a later connection starts without stale keys.
		gid_cache.clear();
		super.disconnect();
		}

	@Override
	public final Items getItemListing() throws Throwable
		{
		// await blocks the calling thread until Drive answers; a failed status becomes an
		// IOException carrying Drive's message.
		DriveApi.MetadataBufferResult result = getCurrentFolder().listChildren(getAPI()).await();
		if (!result.getStatus().isSuccess()) throw new IOException(result.getStatus().getStatusMessage());
		// Children are ordered by creation date, so when titles repeat, the first one reached
		// keeps the plain name and later ones get the "@2", "@3" suffixes from setCache.
		final TreeMap<Date, Metadata> order = new TreeMap<Date, Metadata>();
		for (Metadata entry: result.getMetadataBuffer()) if (entry != null) order.put(entry.getCreatedDate(), entry);
		final Items result_items = new Items();
		for (Metadata entry: order.values())
			{
			// setCache returns the name the ID was cached under, possibly suffixed; that name is
			// what the browser shows and later passes back.
			final String name = setCache(entry);
			final long date = entry.getModifiedDate().getTime();
			result_items.add(new Item(entry.isFolder(), name, date, entry.getFileSize()));
			}
		return setCachedListing(result_items);
		}

	@Override
	public final Item createFolder(String name) throws Throwable
		{
		MetadataChangeSet metadata = new MetadataChangeSet.Builder().setTitle(name).build();
		DriveFolder.DriveFolderResult result = getCurrentFolder().createFolder(getAPI(), metadata).await();
		if (!result.getStatus().isSuccess()) throw new IOException(result.getStatus().getStatusMessage());
		// The folder is cached and its possibly suffixed name returned; the date is the local
		// clock.
		name = setCache(name, result.getDriveFolder());
		return new Item(true, name, System.currentTimeMillis(), 0);
		}

	@Override
	public final InputStream openFile(String name) throws Throwable
		{
		// The ID comes only from the cache, under the file key (no trailing slash) in the current
		// folder.
		DriveId file_id = getCache(path, name, false);
		if (file_id == null) throw new NullPointerException("Can't find a drive ID.");
		DriveFile file = Drive.DriveApi.getFile(getAPI(), file_id);
		if (file == null) throw new NullPointerException("Can't find requested file.");
		DriveApi.DriveContentsResult result = file.open(getAPI(), DriveFile.MODE_READ_ONLY, null).await();
		if (!result.getStatus().isSuccess()) throw new IOException(result.getStatus().getStatusMessage());
		DriveContents contents = result.getDriveContents();
		return new GDriveInputStream(getAPI(), contents);
		}

	@Override
	public final OutputStream makeFile(String name) throws Throwable
		{
		DriveFolder folder = getCurrentFolder();
		// A cached file of the same name is reopened and overwritten rather than duplicated.
		DriveId file_id = getCache(path, name, false);
		DriveFile file = (file_id == null ? null : Drive.DriveApi.getFile(getAPI(), file_id));
		if (file == null)
			{
			// A new file is created starred, with an XML MIME type and no initial contents, then
			// cached under its name.
			MetadataChangeSet metadata = new MetadataChangeSet.Builder().setMimeType("application/xml").setStarred(true).setTitle(name).build();
			DriveFolder.DriveFileResult result = folder.createFile(getAPI(), metadata, null).await();
			if (!result.getStatus().isSuccess()) throw new IOException(result.getStatus().getStatusMessage());
			// A null file, like null contents below, yields null instead of a stream.
			if ((file = result.getDriveFile()) == null) return null;
			setCache(name, file);
			}
		// Nothing is saved until the returned stream is closed and commits.
		DriveApi.DriveContentsResult result = file.open(getAPI(), DriveFile.MODE_WRITE_ONLY, null).await();
		if (!result.getStatus().isSuccess()) throw new IOException(result.getStatus().getStatusMessage());
		DriveContents contents = result.getDriveContents();
		if (contents == null) return null;
		return new GDriveOutputStream(getAPI(), contents);
		}

	@Override
	public final boolean deleteItem(String name) throws Throwable
		{
		DriveId file_id = getCache(path, name, false);
		if (file_id == null) throw new NullPointerException("Can't find a drive ID.");
		DriveFile file = Drive.DriveApi.getFile(getAPI(), file_id);
		if (file == null) throw new NullPointerException("Can't find requested file.");
		Status result = file.delete(getAPI()).await();
		// The deleted file's ID is dropped, so a new file can take its name.
		if (result.isSuccess()) gid_cache.remove(path.toString() + name);
		return (result.isSuccess());
		}

	@Override
	public final void onConnected(Bundle bundle)
		{
		unlock_connect(true);
		}

	@Override
	public final void onConnectionSuspended(int cause)
		{
		// A suspension wakes any waiting connect with failure and clears the connected flag.
		unlock_connect(false);
		}

	@Override
	public final void onConnectionFailed(ConnectionResult result)
		{
		// Without a resolution the failure is final.
		if (result == null || !result.hasResolution())
			{ unlock_connect(false); return; }
		try
			{
			// A sign-in requirement means the user will pick an account, so connect skips the
			// forced account choice.
			if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) acc_selected.set(true);
			// The outcome comes back through onActivityResult_pulse with REQUEST_CODE while
			// connect keeps waiting.
			result.startResolutionForResult((Activity)last_context, REQUEST_CODE);
			}
		catch (Throwable e)
			{
			// OK.. just one more try...
			this.api_connect();
			}
		}
	private final void unlock_connect(boolean fact)
		{
		// notify wakes the thread waiting in connect; with none waiting, only the flag changes.
		synchronized (connected) { connected.set(fact); connected.notify(); }
		}
	private final void api_connect()
		{
		try
			{
			GoogleApiClient api = getAPI();
			// Skips when a connection is already under way; a null client throws and is reported
			// as failure.
			if (api.isConnecting() || api.isConnected()) return;
			api.connect();
			}
		catch (Throwable e) { unlock_connect(false); }
		}

	private final DriveFolder getCurrentFolder() throws Throwable
		{
		// A subfolder is found by its key, the path string with slashes on both ends such as
		// "/docs/", stored when its parent was listed or it was created.
		if (!path.isRoot())
			{
			DriveId folder_id = getCache(path);
			if (folder_id == null) throw new NullPointerException("Can't find a drive ID.");
			return Drive.DriveApi.getFolder(getAPI(), folder_id);
			}
		return getBaseFolder();
		}

	private final DriveFolder getBaseFolder()
		{
		// API_SCOPE picks the base: the app folder for the app-folder scope, the Drive root for
		// the per-file scope, otherwise null.
		if (API_SCOPE == Drive.SCOPE_APPFOLDER) return Drive.DriveApi.getAppFolder(getAPI());
		if (API_SCOPE == Drive.SCOPE_FILE) return Drive.DriveApi.getRootFolder(getAPI());
		return null;
		}

	private final GoogleApiClient getAPI()
		{
		return GoogleAPI.get();
		}

	private final DriveId getCache(String path)
		{
		return gid_cache.get(path);
		}

	private final DriveId getCache(Path fsv)
		{
		return getCache(fsv.toString());
		}

	private final DriveId getCache(Path up, String name, boolean dir)
		{
		// E.g. path "/docs/" and "a.xml" give "/docs/a.xml"; with dir true, "/docs/a.xml/".
		return getCache((up.toString() + name + (dir ? SLASH : "")));
		}

	private final String setCache(Metadata entry)
		{
		if (entry == null) return null;
		// Folders get a trailing slash, so a folder and a file with the same title keep separate
		// keys.
		return setCache((path.toString() + entry.getTitle() + (entry.isFolder() ? SLASH : "")), entry.getDriveId());
		}

	private final String setCache(String name, DriveResource target)
		{
		if (target == null) return null;
		return setCache((path.toString() + name + (target instanceof DriveFolder ? SLASH : "")), target.getDriveId());
		}

	private final String setCache(String path, DriveId drive_id)
		{
		final Path fsv = new Path(path);
		if (drive_id == null) return null;
		if (gid_cache.containsKey(path) && !drive_id.equals(gid_cache.get(path)))
			{
			boolean isdir = path.endsWith(SLASH);
			String tmp_path;
			String tmp_name;
			Path tmp_fsv = new Path(fsv);
			int tid = 1;
			do
			 	{
				tmp_name = processLastPart(fsv.getLastLevel(), ++tid, isdir);
				tmp_fsv.upLevel();
				tmp_fsv.addLevel(tmp_name);
				// Rebuilt with a leading slash and, for folders, a trailing one, matching the key
				// form made from the path string.
				tmp_path = tmp_fsv.getString(true, isdir);
				}
			while (gid_cache.containsKey(tmp_path) && !drive_id.equals(gid_cache.get(tmp_path)));
			gid_cache.put(tmp_path, drive_id);
			return tmp_name;
			}
		gid_cache.put(path, drive_id);
		// Without a collision the name is the key's last level unchanged.
		return fsv.getLastLevel();
		}

	private final String processLastPart(String name, int id, boolean isdir)
		{
		if (!isdir)
			{
			int ext = name.lastIndexOf('.');
			if (ext != -1) return (name.substring(0, ext) + "@" + id + name.substring(ext));
			}
		return (name + "@" + id);
		}

	private static final class GDriveOutputStream extends FilterOutputStream
		{
		private final DriveContents contents;
		private final GoogleApiClient api;
		public GDriveOutputStream(GoogleApiClient api, DriveContents entry)
			{
			super(entry.getOutputStream());
			this.contents = entry;
			this.api = api;
			}
		@Override
		public final void close() throws IOException
			{
			// Contents are committed only after the stream is flushed and closed. The call waits
			// for the commit, and a failed commit is thrown.
			super.close();
			Status status = contents.commit(api, null).await();
			if (!status.isSuccess()) throw new IOException(status.getStatusMessage());
			}
		}

	private static final class GDriveInputStream extends FilterInputStream
		{
		private final DriveContents contents;
		private final GoogleApiClient api;
		public GDriveInputStream(GoogleApiClient api, DriveContents entry)
			{
			super(entry.getInputStream());
			this.contents = entry;
			this.api = api;
			}
		@Override
		public final void close() throws IOException
			{
			super.close();
			// discard releases the read contents without committing anything.
			contents.discard(api);
			}
		}
	}
