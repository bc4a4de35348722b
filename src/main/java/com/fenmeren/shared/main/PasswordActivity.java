package com.fenmeren.shared.main;

import com.fenmeren.shared.R;

/*
 * Base for the password screens: once logged in, the screen
 * closes returning RESULT_OK to its caller.
 */
public abstract class PasswordActivity extends AbsActivity {
	
	@Override
	protected final void loggedIn() {
		super.loggedIn();
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}
	
	@Override
	protected final boolean isPasswordActivity() {
		// Marks this screen and its subclasses as password screens for AbsActivity.
		return true;
	}
}
