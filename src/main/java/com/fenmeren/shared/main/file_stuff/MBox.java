package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fenmeren.shared.R;

/**
 * Static class to handle {@link ManagerActivity}-specific {@link AlertDialog} boxes.
 */
public final class MBox {
	
	/**
	 * Shows a message box.
	 * @param ctx		the {@link ManagerActivity} current context.
	 * @param title		the message title (or resource id).
	 * @param text		the message (or resource id).
	 */
	public static final void show(Context ctx, Object title, Object text) {
		show(ctx, title, text, R.drawable.mbox_error);
	}
	
	/**
	 * Shows a message box.
	 * @param ctx		the {@link ManagerActivity} current context.
	 * @param title		the message title (or resource id).
	 * @param text		the message (or resource id).
	 * @param icon		the message icon (as resource id).		
	 */
	public static final void show(Context ctx, Object title, Object text, int icon) {
		show(ctx, title, text, icon, null);
	}
	
	/**
	 * Shows a message box.
	 * @param ctx		the {@link ManagerActivity} current context.
	 * @param title		the message title (or resource id).
	 * @param text		the message (or resource id).
	 * @param icon		the message icon (as resource id).		
	 * @param l			the callback for the "yes" answer.
	 */
	public static final void show(Context ctx, Object title, Object text, int icon, DialogInterface.OnClickListener l) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(ctx);
			if (l!=null) b.setPositiveButton(android.R.string.yes, l).setNegativeButton(android.R.string.no, null);
			else b.setPositiveButton(android.R.string.ok, null);
			if (title instanceof String) b.setTitle((String)title);
			if (title instanceof Integer) b.setTitle((Integer)title);
			if (text instanceof String) b.setMessage((String)text);
			if (text instanceof Integer) b.setMessage((Integer)text);
			b.setIcon(icon);
			b.show();
		} catch (Throwable t) {}
	}
	
}
