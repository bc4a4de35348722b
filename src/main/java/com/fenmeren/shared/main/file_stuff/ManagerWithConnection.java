package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handling layout for on-line connections (i.e., those requiring
 * {@link Manager#connect(Context, String) connection} and {@link Manager#disconnect() disconnection}).
 */
abstract class ManagerWithConnection extends Manager {
	
	/** the SharedPreferences name storing the last used accounts */
    private static final String PREF_LAST = "LastAccounts";
    
	/** the account separator */
	private static final String DIVIDER = "|";
	
	/**
	 * Class Constructor.
	 * @param root	the {@link Path} relative to the chRoot.
	 * 				Use null to set the chRoot to the home path.
	 */
	public ManagerWithConnection(String root) { super(root); }
	
	/** @override */
	@Override
	public final boolean requireConnection() { return true; }
	
	/** @override */
	@Override
	public void disconnect() throws Throwable {
		if (requireConnection()) {
			clrCachedListing();
			path.setPath(null);
		}
	}
	
	/**
	 * Retrieves the name of the preference keys for this manager.
	 * @return			the keys ID for this manager.
	 */
	protected abstract String preferenceName();
	
	/**
	 * Retrieves the last used account to caller {@link Context}.
	 * @param ctx		the caller's {@link Context}.
	 * @return			the last account, formatted for showing
	 *					(according to the current handling manager).
	 */
	public final String lastAccount(Context ctx) {
		try {
			return ctx.getSharedPreferences(PREF_LAST, Context.MODE_PRIVATE)
					.getString(preferenceName(), null);
		} catch (Throwable t) { return null; }
	}
	
	/**
	 * Retrieves all the stored accounts for the current
	 * {@link ManagerType}, visible to the caller {@link Context}.
	 * @param ctx		the caller's {@link Context}.
	 * @return			the list of available accounts, formatted for showing
	 *					(according to the current handling manager).
	 */
	public final String[] listAccounts(Context ctx) {
		try {
			SharedPreferences sp = ctx.getSharedPreferences(preferenceName(), Context.MODE_PRIVATE);
			List<String> l = new ArrayList<String>();
			Object o;
			for (Map.Entry<String,?> me : sp.getAll().entrySet())
				if ((o = me.getValue()) instanceof String)
					l.add(makeAccount(me.getKey(), (String)o));
			return l.toArray(new String[0]);
		} catch (Throwable t) { return null; }
	}
	
	/**
	 * Deletes the create account and the related credential.
	 * @param ctx		the caller's {@link Context}.
	 * @param account	the desired user account to remove (according to the current manager).
	 * @return			whether the account was removed.
	 */
	public final boolean deleteAccount(Context ctx, String account) {
		try {
			SharedPreferences.Editor e = ctx.getSharedPreferences(preferenceName(), Context.MODE_PRIVATE).edit();
			e.remove(accountKey(account)); e.apply();
			if (account!=null && account.equals(lastAccount(ctx)))
				saveLastAccount(ctx, null);
			return true;
		} catch (Throwable t) { return false; }
	}
	
	//// Protected methods ////
	
	/**
	 * Adds a new account.
	 * @param ctx		the caller's {@link Context}.
	 * @param acc		the account username.
	 * @param token		the account token (OAuth2).
	 */
	protected final String addAccount(Context ctx, String acc, String token) {
		if (acc==null || token==null) return null;
		try {
			SharedPreferences.Editor e = ctx.getSharedPreferences(preferenceName(), Context.MODE_PRIVATE).edit();
			e.putString(acc, token); e.apply();
		} catch (Throwable t) {}
		return makeAccount(acc, token);
	}
	
	/**
	 * Stores the last effective used account.
	 * This will be automatically retrieved in the subsequent uses
	 * of the same {@link Manager}.
	 * @param ctx		the caller's {@link Context}.
	 * @param account	the account to store.
	 */
	protected final boolean saveLastAccount(Context ctx, String account) {
		try {
			SharedPreferences.Editor e = ctx.getSharedPreferences(PREF_LAST, Context.MODE_PRIVATE).edit();
			if (account!=null) e.putString(preferenceName(), account);
			else e.remove(preferenceName());
			e.apply();
			return true;
		} catch (Throwable t) { return false; }
	}
	
	/**
	 * Creates the formatted String for an account (as shown when listed).
	 * @param acc		the account name (username).
	 * @param token		the private token (OAuth2).
	 * @return			the formatted account to be shown.
	 */
	protected static final String makeAccount(String acc, String token) {
		return acc + DIVIDER + token;
	}
	
	/**
	 * Formats a formatted account into its key (handle to the stored values).
	 * @param acc		the formatted account.
	 * @return			the account key.
	 */
	protected static final String accountKey(String acc) {
		if (acc==null) return null;
		String[] csp = acc.split(Pattern.quote(DIVIDER));
		return (csp==null || csp.length!=2 ? null : csp[0]);
	}
	
	/**
	 * Formats a formatted account into its token (value of the stored data).
	 * @param acc		the formatted account.
	 * @return			the account token.
	 */
	protected static final String accountToken(String acc) {
		if (acc==null) return null;
		String[] csp = acc.split(Pattern.quote(DIVIDER));
		return (csp==null || csp.length!=2 ? null : csp[1]);
	}
	
}
