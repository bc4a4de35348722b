/*
 * Sets the first app password. The title bar button needs both fields filled and identical, then
 * stores the value with setAppPassword. Only when that call returns true does loggedIn run, which
 * in PasswordActivity returns RESULT_OK and closes the screen.
 */
package com.fenmeren.shared.main;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public final class PasswordActivityCreate extends PasswordActivity {
	
	@Override
	public final void onBackPressed() {
		// Back does not return to the caller; leaving this screen always goes through
		// exitAppDialog.
		exitAppDialog();
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_password);
	}
	
	// Add action defines what to do when Activity's ActionBar is initiating. In this case change top right button click event
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.text_title_bar);
		
		((TextView) findViewById(R.id.title)).setText(R.string.create_password_title);
		
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {				
				String first_password = ((EditText) findViewById(R.id.insert_password_textfield)).getText().toString();
				String second_password = ((EditText) findViewById(R.id.repeat_password_textfield)).getText().toString();
				
				// Emptiness is checked first, so two empty fields report the void-password error
				// rather than a mismatch. The values are not trimmed, so spaces count as
				// characters.
				if (first_password.isEmpty() == false && second_password.isEmpty() == false) {
					if (first_password.equals(second_password) == true) {
						// If setAppPassword returns false, nothing is shown and the screen stays
						// open.
						if (setAppPassword(first_password)) loggedIn();
						
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityCreate.this);
						
						alert.setTitle(R.string.error_insert_password_title);
						alert.setMessage(R.string.error_password_mismatch);
						alert.setPositiveButton(android.R.string.ok, null);
						alert.create().show();
						
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityCreate.this);
					
					alert.setTitle(R.string.error_insert_password_title);
					alert.setMessage(R.string.error_void_password);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
				}
			}
		});
		
		return true;
	}
}
