/*
 * Connects to Dropbox through its API client and exposes the folder listing, folder creation, file
 * reading, file writing and deletion that Manager defines. initialize must set the app key and
 * secret before any instance is built, because the constructor reads them. connect tries a stored
 * OAuth2 token first and otherwise runs the interactive sign-in, blocking on the connecting flag's
 * monitor until onStart_pulse wakes it. Listings are sorted and cached through setCachedListing,
 * and disconnect unlinks the session before the base class clears the cache and path.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Manager_Dropbox
		extends ManagerWithConnection
		implements IPulseable {
	
	/** the app keys */
	private static String APP_KEY, APP_SECRET;
	
	/** the preference name */
	private static final String PREF_NAME = "Dropbox_LCF";

	/**
	 * connected is set only after a token has been checked with accountInfo; connecting is also
	 * the monitor that connect waits on and onStart_pulse notifies.
	 */
	private final AtomicBoolean connected, connecting;
	public static final void initialize(String key, String secret) {
		APP_KEY = key;
		APP_SECRET = secret;
	}
	
	/**
	 * A Handler built with no arguments posts to the Looper of the thread that runs the
	 * constructor, so the fallback sign-in runs on that thread.
	 */
	private final android.os.Handler mainHandler;
	public Manager_Dropbox() {
		super(null);
		connected = new AtomicBoolean();
		connecting = new AtomicBoolean();
		mainHandler = new android.os.Handler();
		mDBApi = new DropboxAPI<AndroidAuthSession>(
				new AndroidAuthSession(new AppKeyPair(APP_KEY, APP_SECRET)));
	}
	
	private final DropboxAPI<AndroidAuthSession> mDBApi;
	
	@Override
	public final boolean isConnected() {
		// Both must hold: the session must have a token, and connect must have confirmed it.
		return mDBApi.getSession().isLinked() && connected.get();
	}
	
	@Override
	public final boolean isConnecting() {
		return connecting.get();
	}
	
	@Override
	public final void onStart_pulse() {
		synchronized (connecting) {
			// Wakes the thread blocked in connect's wait so it can read the sign-in result.
			connecting.notify();		
		}
	}

	@Override
	public final void onStop_pulse() {}

	@Override
	public final void onActivityResult_pulse(int requestCode, int resultCode, Intent data) {}
	
	@Override
	protected final String preferenceName() {
		return PREF_NAME;
	}
	
	@Override
	public final boolean connect(final Context ctx, String account) throws Throwable {
		// Returns false without changing state when a link already exists or one is in progress.
		if (isConnected() || isConnecting()) return false;
		String acc = null;
		try {
			if (account!=null) {
				// accountToken takes the text after the divider; a malformed account yields null,
				// and any failure here falls through to interactive sign-in.
				mDBApi.getSession().setOAuth2AccessToken(accountToken(account));
				if (mDBApi.accountInfo()!=null) {
					connected.set(true);
					return true;
				}
			}
		} catch (Throwable t) {}
		try {
			// The authentication starts while holding the monitor, so onStart_pulse cannot notify
			// before wait has released it.
			synchronized (connecting) {
				connecting.set(true);
				// If starting sign-in from this thread throws, it is retried on the handler's
				// thread while this thread still waits.
				try { mDBApi.getSession().startOAuth2Authentication(ctx); }
				catch (Throwable t) { mainHandler.post(new Runnable() {
					@Override
					public void run() {
						mDBApi.getSession().startOAuth2Authentication(ctx);				
					}}); }
				// Waits until the authentication activity returns (see onStart_pulse)
				connecting.wait();
			}
			if (!mDBApi.getSession().authenticationSuccessful()) return false;
			mDBApi.getSession().finishAuthentication();
			DropboxAPI.Account a = mDBApi.accountInfo();
			if (a==null) return false;
			// The account is stored by email with its token, and the formatted entry becomes the
			// last account.
			acc = addAccount(ctx, a.email, mDBApi.getSession().getOAuth2AccessToken());
			if (acc!=null)
				saveLastAccount(ctx, acc);
			connected.set(true);
		} finally { connecting.set(false); }
		return true;
	}
	
	@Override
	public final void disconnect() throws Throwable {
		mDBApi.getSession().unlink();
		connected.set(false);
		super.disconnect();
	}
	
	@Override
	public final Items getItemListing() throws Throwable {
		DropboxAPI.Entry e = mDBApi.metadata(path.getAbsString(), 0, null, true, null);
		Items l = new Items();
		for (DropboxAPI.Entry e1 : e.contents)
			if (e1!=null)
				l.add(createItem(e1));
		return setCachedListing(l);
	}
	
	@Override
	public final Item createFolder(String name) throws Throwable {
		DropboxAPI.Entry e = mDBApi.createFolder(path.toString() + name);
		return (e==null ? null : createItem(e));
	}
	
	@Override
	public final InputStream openFile(String name) throws Throwable {
		return mDBApi.getFileStream(path.toString() + name, null);
	}
	
	@Override
	public final OutputStream makeFile(String name) throws Throwable {
		return new DropboxOutputStream(mDBApi, path.toString() + name);
	}
	
	@Override
	public final boolean deleteItem(String name) throws Throwable {
		String p = path.toString() + name;
		mDBApi.delete(p);
		// Success is read back from the server: the entry is fetched again without children and
		// its deleted flag is returned.
		return mDBApi.metadata(p, 0, null, false, null).isDeleted;
	}

	/**
	 * Specific item formatting for the Dropbox entry type.
	 * @param file		the {@link DropboxAPI.Entry} to render to
	 * 			an {@link Item} object.
	 * @return			the corresponding {@link Item} object.
	 */
	private static final Item createItem(DropboxAPI.Entry file) {
		// The modification date text is parsed into milliseconds for the Item.
		return new Item(file.isDir, file.fileName(),
				RESTUtility.parseDate(file.modified).getTime(), file.bytes);
	}
	
	////////////////////////////////////////////////////////
	
	private static final class DropboxOutputStream
			extends ByteArrayOutputStream {
		private DropboxOutputStream(DropboxAPI<AndroidAuthSession> api, String path) {
			this.api = api;
			this.path = path;
		}
		private final String path;
		private final DropboxAPI<AndroidAuthSession> api;
		
		@Override
		public final void close() throws IOException {
			super.close();
			try {
				// All written bytes stay in memory until close, then go up in a single overwrite;
				// any upload failure is rethrown as an IOException.
				api.putFileOverwrite(path, new ByteArrayInputStream(buf, 0, count), count, null);
			} catch (Throwable t) { throw new IOException("Dropbox write failed: " + t.toString()); }
		}
	}
	
}
