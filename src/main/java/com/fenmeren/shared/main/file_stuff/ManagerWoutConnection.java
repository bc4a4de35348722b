package com.fenmeren.shared.main.file_stuff;

import android.content.Context;

/**
 * Handling layout for off-line connections (i.e., those not requiring
 * {@link Manager#connect(Context, String) connection} and {@link Manager#disconnect() disconnection}).
 */
abstract class ManagerWoutConnection extends Manager {

	/**
	 * Class Constructor.
	 * @param root	the {@link Path} relative to the chRoot.
	 * 				Use null to set the chRoot to the home path.
	 */
	public ManagerWoutConnection(String root) { super(root); }

	/** @override */
	@Override
	public final boolean requireConnection() { return false; }
	
	/** @override */
	@Override
	public final boolean isConnecting() { return false; }
	
	/** @override */
	@Override
	public final boolean isConnected() { return true; }
	
	/** @override */
	@Override
	public final boolean deleteAccount(Context ctx, String acc) { return false; }
	
	/** @override */
	@Override
	public final boolean connect(Context ctx, String account) throws Throwable { throw new Exception("Not implemented."); }
	
	/** @override */
	@Override
	public final void disconnect() throws Throwable { throw new Exception("Not implemented."); }

	/** @override */
	@Override
	public final String lastAccount(Context ctx) {
		return null;
	}
	
	/** @override */
	@Override
	public final String[] listAccounts(Context ctx) {
		return null;
	}
	
}
