/*
 * Changes the app password after checking the current one. The title bar button checks, in order,
 * that the current password is filled, that it equals getAppPassword, that both new fields are
 * filled and that they are equal. The first check that fails shows its error and stops. On success
 * the screen sets RESULT_OK and finishes directly rather than through loggedIn.
 * PasswordActivityInsert, which opens this screen, treats that result as a login.
 */
package com.fenmeren.shared.main;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public class PasswordActivityEdit extends PasswordActivity{
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.text_title_bar);
		
		((TextView) findViewById(R.id.title)).setText(R.string.edit_password_title);
		
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {				
				final String old_password = ((EditText) findViewById(R.id.old_password_textfield)).getText().toString();
				
				if (old_password.isEmpty()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityEdit.this);
					
					alert.setTitle(R.string.error_insert_password_title);
					alert.setMessage(R.string.error_void_password);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
					
					return;
				}
				// The comparison is exact and untrimmed, so a trailing space makes a correct
				// password fail.
				if (old_password.equals(getAppPassword()) == false) {
					AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityEdit.this);
					
					alert.setTitle(R.string.error_insert_password_title);
					alert.setMessage(R.string.error_wrong_current_password);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
					
					return;
				}
				
				String first_password = ((EditText) findViewById(R.id.new_password_textfield)).getText().toString();
				String second_password = ((EditText) findViewById(R.id.repeat_password_textfield)).getText().toString();
				
				if (first_password.isEmpty() == false && second_password.isEmpty() == false) {
					if (first_password.equals(second_password) == true) {
						// When setAppPassword returns false, no result is set and the screen stays
						// open without a message.
						if (setAppPassword(first_password)) {
							setResult(RESULT_OK);
							finish();
						}
						
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityEdit.this);
						
						alert.setTitle(R.string.error_insert_password_title);
						alert.setMessage(R.string.error_password_mismatch);
						alert.setPositiveButton(android.R.string.ok, null);
						alert.create().show();
						
					}
				} else {
					final AlertDialog.Builder alert = new AlertDialog.Builder(PasswordActivityEdit.this);
					
					alert.setMessage(R.string.error_void_password);
					alert.setTitle(R.string.error_insert_password_title);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
				}
			}
		});
		
		return true;
	}
}
