/*
 * Asks for the app password before the app can be used. DoneButtonClicked checks the typed value
 * and is reached from both the title bar button and the keyboard's Done action. A match calls
 * loggedIn, which returns RESULT_OK and closes the screen. Two labels offer other routes: editing
 * the password in PasswordActivityEdit, whose RESULT_OK also counts as a login, and a reset that
 * clears the password and every saved profile.
 */
package com.fenmeren.shared.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public class PasswordActivityInsert extends PasswordActivity {
	/**
	 * Request code used only to recognise the PasswordActivityEdit result in onActivityResult.
	 */
	private final static int REQ_EDIT = 4680;
	
	@Override
	public final void onBackPressed() {
		// Back does not return to the caller without a password; it goes through exitAppDialog.
		exitAppDialog();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_password);
		
		findViewById(R.id.edit_password_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				startActivityForResult(new Intent(PasswordActivityInsert.this, PasswordActivityEdit.class), REQ_EDIT);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		findViewById(R.id.reset_password_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityInsert.this);
				
				alert.setTitle(R.string.reset_password_warning_title);
				alert.setMessage(R.string.reset_password_warning_textfield);
				alert.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the warning is confirmed with OK. The password is
						// cleared, all saved profiles are deleted through the shared database
						// handler, and RESULT_OK is then returned directly without loggedIn, so
						// the caller sees success.
						clearAppPassword();
						
						// Clears all saved profiles
						ProfileListActivity.DATABASE_HANDLER.deleteAllSavedProfiles();
						
						setResult(RESULT_OK);
						finish();
					}
				});
				alert.setNegativeButton(android.R.string.cancel, null);
				alert.create().show();
			}
		});
		
		((EditText) findViewById(R.id.insert_password_textfield)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only IME_ACTION_DONE is handled; returning false leaves every other action to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					DoneButtonClicked();
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed edit leaves this screen open for another attempt.
		if (requestCode == REQ_EDIT && resultCode == RESULT_OK) {
			loggedIn();
		}
	}
	
	// Add action defines what to do when Activity's ActionBar is initiating. In this case change top right button click event
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.text_title_bar);
		
		((TextView) findViewById(R.id.title)).setText(R.string.insert_password_title);
		((TextView) findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_done);
		
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoneButtonClicked();
			}
		});
		
		return true;
	}
	
	private void DoneButtonClicked() {
		String password = ((EditText) findViewById(R.id.insert_password_textfield)).getText().toString();
		// Empty input is reported before the comparison, so an empty password is never compared
		// with getAppPassword.
		if (password.isEmpty()) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityInsert.this);
			
			alert.setMessage(R.string.error_void_password);
			
			alert.setTitle(R.string.error_insert_password_title);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.create().show();
			
		} else if (password.equals(getAppPassword()) == false) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityInsert.this);
			
			alert.setMessage(R.string.error_wrong_password);
			alert.setTitle(R.string.error_insert_password_title);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.create().show();
			
		} else {
			loggedIn();
		}
	}
	
}
