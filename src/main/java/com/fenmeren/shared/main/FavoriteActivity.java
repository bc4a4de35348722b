/*
 * Edits the label of an existing favorite or creates a new one for the currently selected profile.
 * onCreate picks the mode from the intent. A favorite id other than -1 loads that record through
 * ProfileListActivity.DATABASE_HANDLER into passed_favorite. Otherwise the label extra fills the
 * field, and the command and image extras are read only when saving. The title bar button built in
 * onCreateOptionsMenu checks and saves the name, and onBackPressed reuses it by clicking it. While
 * the screen is resumed, a receiver turns broadcasts on the sms_sent_confirm action into result
 * toasts.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.Date;

public class FavoriteActivity extends AbsActivity {
	
	/**
	 * Intent extra keys: ARG_FAVORITEID selects edit mode, while ARG_COMMANDSTR and ARG_IMAGENAME
	 * are read only when a new favorite is created.
	 */
	public static final String ARG_COMMANDSTR = "favorite_command_key";
	public static final String ARG_LABELSTR = "favorite_label_key" ;
	public static final String ARG_IMAGENAME = "favorite_image_key" ;
	public static final String ARG_FAVORITEID = "favorite_id_key" ;
	
	/**
	 * Non-null only in edit mode; it decides the title text, excludes itself from the duplicate
	 * check and makes saving update rather than insert.
	 */
	private DBFavorite passed_favorite;
	BroadcastReceiver smsSentReceiver = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		
		// -1 is the default when the extra is absent, so it means create mode.
		int fav_db_id = getIntent().getIntExtra(ARG_FAVORITEID, -1);
		if (fav_db_id != -1) {
			passed_favorite = ProfileListActivity.DATABASE_HANDLER.getFavoriteById(fav_db_id);
			// If no record matches the id, passed_favorite stays null, the field stays empty and
			// saving creates a new favorite.
			if(passed_favorite != null) {
				final String label = passed_favorite.getName();
				((EditText) findViewById(R.id.favorite_textfield)).setText(label);
			}
		} else {
			final String label = getIntent().getStringExtra(ARG_LABELSTR);
			((EditText) findViewById(R.id.favorite_textfield)).setText(label);
		}
		
    	((EditText) findViewById(R.id.favorite_textfield)).postDelayed(new Runnable() {
            // Runs 500 ms after creation and puts the cursor after the prefilled text; the null
            // check covers the view no longer being found by then.
            public void run() {
            	EditText sms_textfield = ((EditText) findViewById(R.id.favorite_textfield));
            	if (sms_textfield != null) {
            		sms_textfield.setSelection(sms_textfield.getText().length());
            	}
            }
        }, 500);
	}
	
	// Defines what to do when Activity's ActionBar is initiating
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.text_title_bar);
		
		((TextView) findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);
		// This only works after onCreate has run, because passed_favorite decides between the edit
		// and the new-favorite title.
		if(passed_favorite != null) ((TextView) findViewById(R.id.title)).setText(R.string.edit_favorite_title);	
		else ((TextView) findViewById(R.id.title)).setText(R.string.new_favorite_title);
		

		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view){
				
				// The name is trimmed before the checks and before saving, so "  Home " is stored
				// as "Home" and a name of only spaces counts as empty.
				String new_name = ((EditText) findViewById(R.id.favorite_textfield)).getText().toString().trim();
				
				if(new_name.isEmpty()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(FavoriteActivity.this);

					alert.setMessage(R.string.error_void_favorite_name);
					alert.setTitle(R.string.error_insert_favorite_title);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
					
					return;
				}
				// Search among profile favorites for another one with the same identical label
				for(DBFavorite f : ProfileListActivity.selected_profile.getFavorites()){
					// In edit mode the favorite being renamed is skipped by id, so keeping its own
					// name is not reported as a duplicate; the name comparison is exact and
					// case-sensitive.
					if (passed_favorite != null) {
						if (passed_favorite.getId() == f.getId()) {
							continue;
						}
					}
					if (new_name.equals(f.getName())) {
						AlertDialog.Builder alert = new AlertDialog.Builder(FavoriteActivity.this);

						alert.setMessage(R.string.error_double_favorite_name);
						alert.setTitle(R.string.error_insert_favorite_title);
						alert.setPositiveButton(android.R.string.ok, null);
						alert.create().show();
						return;
					}
				}
				if(passed_favorite != null) {
					passed_favorite.setName(new_name);
					passed_favorite.updateFavorite();
				}
				else {
					String command_string = getIntent().getStringExtra(ARG_COMMANDSTR);
					String image_name = getIntent().getStringExtra(ARG_IMAGENAME);
					// The new favorite goes after the existing ones: with three favorites in the
					// selected profile it gets position 3.
					int new_position= ProfileListActivity.selected_profile.getFavorites().size();
					Date now = new Date();
					
					final DBFavorite new_favorite = new DBFavorite();
					new_favorite.setName(new_name);
					new_favorite.setCommand_string(command_string);
					new_favorite.setImage_name(image_name);
					new_favorite.setId_profile(ProfileListActivity.selected_profile.getId());
					new_favorite.setPosition(new_position);
					new_favorite.setTimestamp(now);
					new_favorite.SaveFavorite();
				}
				
				// The keyboard is hidden using the focused view's window token before the screen
				// closes with the slide-down animation.
				final InputMethodManager m_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				m_imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
			}
		});
		
        return true;
    }
	
	@Override
    public final void onBackPressed() {
		// The untrimmed text is compared with the stored name. For a new favorite old_fav_name is
		// null, so the save prompt always appears. In edit mode, added spaces count as a change.
		String new_fav_name = ((EditText) findViewById(R.id.favorite_textfield)).getText().toString();
		String old_fav_name = null;
		
		if (passed_favorite != null) {
			old_fav_name = passed_favorite.getName();
		}
		
		
		if(!new_fav_name.equals(old_fav_name)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.save_changes_warning_title);
			alertDialog.setMessage(R.string.save_changes_message);
			alertDialog
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Yes runs the same save path as the title button, so a failed check shows
						// its error and the screen stays open.
						findViewById(R.id.right_text_titlebar_button).performClick();
					} }).setNeutralButton(R.string.button_cancel, null).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// No leaves without saving by calling the superclass directly, which skips
						// this prompt.
						FavoriteActivity.super.onBackPressed();
						overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
					}
			});
			alertDialog.create().show();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
		
    }
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// A new receiver is built and registered on every resume and unregistered in onPause, so
		// it listens only while the screen is in the foreground.
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultCode carries the broadcast's result: RESULT_OK shows the success toast,
				// and any other code shows the failure toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:{
					Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
				} break;
				
				default: {
					Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
				} break;
				}
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		synchronized (this) {
			if (smsSentReceiver != null) {
				unregisterReceiver(smsSentReceiver);
			}
		}
	}
	
}
