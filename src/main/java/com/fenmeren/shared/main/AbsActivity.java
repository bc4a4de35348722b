package com.fenmeren.shared.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.fenmeren.shared.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all activities, handles password request (using another activity) on app startup.<br>
 * The first activity of the app is set inside this class (ENTRY_POINT).<br>
 * You must override this with all your activities except the PasswordActivityX since they are invoked from here and shouldn't be overridden, 
 * see isPasswordActivity(). <br>
 * This will take in account screen off & on events, configuration changes and app going in background.
 */
public abstract class AbsActivity extends android.support.v7.app.AppCompatActivity {
	/** Name of the preferences that stores the password value. */
	private static final String KEY_PREFERENCE = "preferences_key";
	/** Key inside preferences that maps onto the actual password. 
	 * If not set the password is not set.  The password is cleared by using clearAppPassword() and can be changed using setAppPassword(). */
	private static final String KEY_PASSWORD = "password_key";
	/** Request ID for the password activity. */
	private static final int REQ_LOGIN = 8569;
	/** Extra param for the main activity, closes the app when password is invalid. */ 
	private static final String ARG_QUITTING = "arg_quitting";
	/** The first activity of the app, used for closing the app when password is invalid. */
	private static final Class<?> ENTRY_POINT = ProfileListActivity.class;
	
    /**
     * Records screen-off broadcasts. The flag stays set until the next onResume() reads it, so
     * turning the screen off at any point forces a password prompt when an activity comes back.
     */
    private static final class ScreenReceiver extends BroadcastReceiver {
        private AtomicBoolean flag = new AtomicBoolean();
        @Override public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) flag.set(true);
        }
        /**
         * Reads and clears the flag in one atomic step, so one screen-off event triggers only one
         * prompt.
         */
        public boolean getFlagAndReset() {
            return flag.getAndSet(false);
        }
    }

	/** Singleton instance of the screen off receiver, may not succeed in registering. */
	private static ScreenReceiver screen_off = null;
	/** Stores if the user is logged in or not (null while a log-out is pending between pause and stop). */
	private static Boolean logged = Boolean.FALSE;
	/** Login state saved for configuration changes on devices before Android 3.0. */
	private Boolean olog;
	/** Shared preferences where the password is stored. */
	private SharedPreferences pref;
	
    /** Some old devices may not put a background when the window is created, so when changing configuration we might see a transparent window. 1/2 */
	@Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	getWindow().setBackgroundDrawableResource(R.drawable.background);	
	}
	
	@Override protected void onCreate(android.os.Bundle savedInstanceState) {
		// The receiver is a static singleton. Only the first activity that gets here registers it,
		// and it stays registered across activities until the entry point finishes.
		registerScreenOFF();
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
		/** Some old devices may not put a background when the window is created, so when changing orientation we might see a transparent window. 2/2 */
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		/** Handle invalid password case: the entry point was restarted only to close the app. */
		if (getClass() == ENTRY_POINT) {
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra(ARG_QUITTING) && intent.getBooleanExtra(ARG_QUITTING, false)) {
				finish();
			}
		}
	}
	
	@Override protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
      	// Before Android 3.0 a configuration change cannot be detected in onPause() or onStop(),
      	// so the login state is kept here to be restored in
      	// onRetainCustomNonConfigurationInstance().
      	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) olog = logged;
	}
	
	@Override protected void onPause() {
		super.onPause();
		// This only has an effect when the entry point is finishing. In every other case the
		// receiver stays registered.
		unregisterScreenOFF();
		/** Mark a pending log-out; it is completed in onStop() unless another activity is resumed first. */
		if (!isPasswordActivity() && !isCfgChanged() && logged == Boolean.TRUE) logged = null;
	}
	
	@Override protected void onStop() {
		super.onStop();
		unregisterScreenOFF();
		/** Complete the pending log-out (not on configuration changes). */
		if (!isPasswordActivity() && !isCfgChanged() && logged == null) logged = Boolean.FALSE;
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
      	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      		/** Before Android 3.0 there is no isChangingConfigurations(), so restore the login state saved in onSaveInstanceState(). */
	        if (!isPasswordActivity() && olog == Boolean.TRUE) logged = Boolean.TRUE;
      	}
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override protected void onDestroy() {
		unregisterScreenOFF();
		super.onDestroy();
	}
	
	@Override protected void onResume() {
		// The flag is read and cleared before anything else, so the screen-off state is consumed
		// on every resume, including in password activities.
		boolean screenWasOff = (screen_off == null)? false : screen_off.getFlagAndReset();
		super.onResume();
		/** Prevent infinite loop */
		if (!isPasswordActivity()) {
			/** Ask for the password if needed. */
			if (screenWasOff || logged == Boolean.FALSE) {
				/** Reset log-in state */
				logged = Boolean.FALSE;
				// When no password is stored, the user is sent to create one. Otherwise the user
				// must enter the existing one.
				startActivityForResult(new Intent(this, (getAppPassword() == null)? PasswordActivityCreate.class : PasswordActivityInsert.class), REQ_LOGIN);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			} else logged = Boolean.TRUE;
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the contact picker paused and stopped this activity, which logged the
		// user out. onActivityResult() runs before onResume(), so marking the user as logged in
		// here avoids a password prompt after picking a contact.
		if (XPickContact.isContactOrPrefixed(requestCode)) {
			logged = Boolean.TRUE;
		}
		if (requestCode == REQ_LOGIN && resultCode != RESULT_OK) {
			/** Close the app when the password was not accepted. */
			if (getClass() != ENTRY_POINT) {
				Intent intent = new Intent(getApplicationContext(), ENTRY_POINT);
				/** This will clear the stack above the entry point, so it will be the top-most activity now. */
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(ARG_QUITTING, true);
				startActivity(intent);
			}
			// On the entry point this finish() closes the app. On any other activity the entry
			// point is restarted with ARG_QUITTING, and it then finishes itself in onCreate().
			finish();
		}
	}
	
	/** @return The current password for this app (null if not set). */
	protected final String getAppPassword() {
		return pref.getString(KEY_PASSWORD, null);
	}
	
	/** Changes the access password for the app.
	 * @param password : New password (null or empty to clean it).
	 * @return True if the password was changed, if saving the new password failed then return false (old password is operative, see getAppPassword()). */
	protected final boolean setAppPassword(String password) {
		SharedPreferences.Editor edit = pref.edit();
		// A null or empty value removes the key, so getAppPassword() returns null and the next
		// login goes to PasswordActivityCreate.
		if (password == null || password.isEmpty()) edit.remove(KEY_PASSWORD);
		else  edit.putString(KEY_PASSWORD, password);
		// commit() writes synchronously and returns whether the write succeeded, which becomes the
		// return value.
		return edit.commit();
	}
	
	/** Removes the current password for the app.
	 * @return True if the password was cleared, if saving failed then returns false (old password is operative, see getAppPassword()). */
	protected final boolean clearAppPassword() {
		return setAppPassword(null);
	}
	
	/** Pops up a dialog asking for close the app or not. */
	protected final void exitAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.close_app_warning_title);
		builder.setMessage(R.string.close_app_message);
		builder.setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
			@Override public void onClick(android.content.DialogInterface dialog, int whichButton) {
				logged = Boolean.FALSE;	// Require the password again next time.
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	/** If this is the password activity or it extends a password activity then it should call this method during login completion!
	 * @see isPasswordActivity(). */
	protected void loggedIn() {
		/** Log-In the user since the password matched and user is given access to the app! */
		logged = Boolean.TRUE;		
	}

	/** Inflates a custom view layout for the current action bar.
	 * @param layout_id : Id of the layout of the view. */
	protected void setActionBarCustom(int layout_id) {
	   // Every failure is swallowed here. Examples are a missing action bar or a custom view whose
	   // parent is not a Toolbar.
	   try {
	      ActionBar actionBar = getSupportActionBar();
	      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	      actionBar.setCustomView(layout_id);
	      Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
	      parent.setContentInsetsRelative(0, 0);
	   } catch (Throwable  e) {}
	}

    /** Special case, allow to extend this activity and use a subclass to do extra operations (logging in, editting/creating a new password, ...)
     *  The derived class must call loggedIn() on this class to allow continuation. */
    protected boolean isPasswordActivity() {
   		return false;
    }

	private boolean isCfgChanged() {
		// isChangingConfigurations() exists only from Android 3.0 on. Older versions always report
		// false here.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations();
	}

    private void registerScreenOFF() {
		if (screen_off == null) {
			try {
				screen_off = new ScreenReceiver();
				getApplicationContext().registerReceiver(screen_off, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			} catch (Throwable e) {}
		}
	}
	
	private void unregisterScreenOFF() {
		// Only the finishing entry point unregisters the receiver. When screen_off is set back to
		// null, the next onCreate() can register a new one.
		if (getClass() == ENTRY_POINT && screen_off != null && isFinishing()) {
			try {
				getApplicationContext().unregisterReceiver(screen_off);
				screen_off = null;
			} catch (Throwable e) {}
		}
	}

}
