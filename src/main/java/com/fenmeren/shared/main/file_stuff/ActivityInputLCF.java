/*
 * Shows a dialog-style screen that collects a configuration file name and an optional password for
 * loading or saving, then hands them back to the calling fragment as an activity result.
 * launchActivity starts it for a result with a boolean mode extra. onCreate turns that extra into
 * the nullable mode field, fills the name with the given file name or a timestamped default, and
 * in save mode loads every profile with all of them preselected. Each text edit, and the menu
 * setup, re-runs the validity check that enables OK. OK returns the name with its extension, the
 * password and, when saving, the chosen profile IDs.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.AbsActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ActivityInputLCF extends AbsActivity implements TextWatcher, View.OnClickListener {

	//==================================================================================================================
	//FINALS:
	private static final String LAUNCH_MODE = "launch_mode";
	/**
	 * A non-empty password must have at least this many characters; the number is also inserted
	 * into the password hint.
	 */
	private static final int MIN_PASS_LEN = 4;
	public static final String RET_FILENAME = "ret_filename";
	public static final String RET_PASSWORD = "ret_password";
	public static final String RET_SELECTED = "ret_selected";
	//==================================================================================================================
	//Controller stuff:
	private EditText name;
	private TextView fext;
	private EditText pass1;
	private EditText pass2;
	private TextView btn_ko;
	private TextView btn_ok;
	private TextView tv_psel;
	private Button pedit;
	/**
	 * Null when no mode extra was passed, TRUE for load, FALSE for save; it is autoboxed from a
	 * primitive, so the identity checks against Boolean.TRUE and Boolean.FALSE below match.
	 */
	private Boolean mode = null;
	private ArrayList<DBProfile> profiles;
	/**
	 * Parallel to profiles by index: selected[i] tells whether profiles.get(i) is chosen for
	 * export; it stays null in load mode.
	 */
	private boolean[] selected;
	//==================================================================================================================
	//Activity methods:
	public static final void launchActivity(FragmentFileBrowser caller, boolean load) {
		// Without a filename, onCreate proposes a timestamped default name.
		launchActivity(caller, load, null);
	}
	public static final void launchActivity(FragmentFileBrowser caller, boolean load, String filename) {
		// Any failure to start is swallowed, so the caller then receives no result callback.
		try {
			Intent intent = new Intent(caller.getActivity(), ActivityInputLCF.class);
			intent.putExtra(LAUNCH_MODE, load);
			if(filename != null) intent.putExtra(RET_FILENAME, filename);
			// Request code: LOAD_SETTINGS for load, SAVE_SETTINGS for save
			caller.startActivityForResult(intent, load ? ActivityFileBrowser.LOAD_SETTINGS : ActivityFileBrowser.SAVE_SETTINGS);
		} catch (Throwable any) {
			//DO NOTHING!
		}
	}
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The mode is read first because the title, the field states and the profile section all
		// depend on it.
		Intent it = getIntent();
		if(it != null && it.hasExtra(LAUNCH_MODE)) {
			mode = it.getBooleanExtra(LAUNCH_MODE, true);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_lcf);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		
		if(mode != null) {
			setTitle(mode ? R.string.option_load : R.string.option_save);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the dialog-themed window open when the user touches outside it; the call only
			// exists from Honeycomb on.
			this.setFinishOnTouchOutside(false);
		}
		
		setActionBarCustom(R.layout.text_title_bar);
		
		if(mode != null) {
			TextView title_text = (TextView)this.findViewById(R.id.title);
			if(title_text != null) {
				// Shrinks the custom title to 80% of its current pixel size.
				title_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_text.getTextSize() * 0.80f);
				title_text.setText(mode ? R.string.option_load : R.string.option_save);
			}
		}
		
		name = (EditText)findViewById(R.id.ail_name);
		fext = (TextView)findViewById(R.id.ail_fext);
		pass1 = (EditText)findViewById(R.id.ail_pass1);
		pass2 = (EditText)findViewById(R.id.ail_pass2);
		
		pass1.setHint(String.format(this.getResources().getString(R.string.create_file_password_textfield), MIN_PASS_LEN));
		fext.setText(FenmerenConfigurationFile.EXTENSION);
		
		// Every edit ends in afterTextChanged, so the OK button's enabled state follows the input.
		name.addTextChangedListener(this);
		pass1.addTextChangedListener(this);
		pass2.addTextChangedListener(this);
		
		it = getIntent();
		if(it != null && it.hasExtra(RET_FILENAME)) {
			// The extension is stripped because fext shows it separately and onClick adds it back.
			name.setText(FenmerenConfigurationFile.withoutExtension(it.getStringExtra(RET_FILENAME)));
		} else {
			// The default name is the base name plus a dash and 14 digits of the local time, from
			// year down to seconds.
			SimpleDateFormat stamp_format = new SimpleDateFormat("-yyyyMMddHHmmss");
			name.setText(this.getResources().getString(R.string.base_config_filename) + stamp_format.format(new Date()));
		}
		
		// In load mode the name is fixed and the overwrite warning and profile section are hidden.
		if(mode == Boolean.TRUE) {
			name.setEnabled(false);
			fext.setEnabled(false);
			findViewById(R.id.ail_warnmex).setVisibility(View.GONE);
			findViewById(R.id.ail_profiles).setVisibility(View.GONE);
		}
		
		if(mode == Boolean.FALSE) {
			tv_psel = (TextView)findViewById(R.id.ail_plabel);
			pedit = (Button)findViewById(R.id.ail_pedit);
			// A null list leaves selected null, so the profile dialog never opens; an empty list
			// disables the edit button.
			profiles = ProfileListActivity.DATABASE_HANDLER.getAllProfiles();
			if(profiles != null) {
				if(profiles.size() > 0) {
					pedit.setOnClickListener(this);
				} else {
					pedit.setEnabled(false);
				}
				// After recreation the saved array is reused, otherwise every profile starts
				// selected.
				if(savedInstanceState != null && savedInstanceState.containsKey(ActivityInputLCF.RET_SELECTED)) {
					selected = savedInstanceState.getBooleanArray(ActivityInputLCF.RET_SELECTED);
				} else {
					selected = new boolean[profiles.size()];
					for(int i = 0; i < profiles.size(); i++) {
						selected[i] = true;
					}
				}
				printProfileSelectedText();
			}
		}
	}
	@Override
	protected final void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// In load mode this stores a null array, which onCreate never reads back because it only
		// restores in save mode.
		outstate.putBooleanArray(ActivityInputLCF.RET_SELECTED, selected);
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The title bar buttons belong to the custom action bar layout, so they are looked up here
		// rather than in onCreate.
		btn_ko = (TextView)findViewById(R.id.left_text_titlebar_button);
		if(btn_ko != null) {
			btn_ko.setText(android.R.string.cancel);
			btn_ko.setOnClickListener(this);
			btn_ko.setEnabled(true);
			btn_ko.setVisibility(View.VISIBLE);
			// Pins cancel to the left edge; passing 0 removes any right alignment the layout gave
			// it.
			RelativeLayout.LayoutParams paramz = (RelativeLayout.LayoutParams)btn_ko.getLayoutParams();
			paramz.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramz.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			btn_ko.setLayoutParams(paramz);
		}
		
		btn_ok = (TextView)findViewById(R.id.right_text_titlebar_button);
		if(btn_ok != null) {
			btn_ok.setText(android.R.string.ok);
			btn_ok.setOnClickListener(this);
			btn_ok.setEnabled(true);
			btn_ok.setVisibility(View.VISIBLE);
		}
		
		// First validity check. Text edits made before this point did nothing because btn_ok was
		// still null; the null Editable is ignored.
		afterTextChanged(null);
		
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public final void onClick(View v) {
		// An OK click with invalid input falls through to the Button check; in practice the only
		// other Button is the profile edit button, which is wired only in save mode.
		if(v == btn_ko) {
			finish();
		} else if(
				v == btn_ok && isInputValid()
		) {
			Intent retdata = new Intent();
			if(mode == Boolean.FALSE) {
				// Null when every profile is selected, "" when none is, otherwise the IDs joined
				// with '|'.
				retdata.putExtra(RET_SELECTED, getSelectedProfilesIDs());
			}
			retdata.putExtra(RET_FILENAME,
					FenmerenConfigurationFile.withExtension(name.getText().toString()));
			// The password may be empty, meaning no password.
			retdata.putExtra(RET_PASSWORD, pass1.getText().toString());
			setResult(RESULT_OK, retdata);
			finish();
		} else if(v instanceof Button) {
			selectProfilesDialog();
		}
	}
	//==================================================================================================================
	//Valid input checker:
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) { }
	@Override
	public final void afterTextChanged(Editable s) {
		if(btn_ok != null) {
			btn_ok.setEnabled(isInputValid());
		}
	}
	/**
	 * Examples: "abcd" with "abcd" passes, "abc" with "abc" fails, an empty password with an empty
	 * confirmation passes.
	 */
	private final boolean isInputValid() {
		String password = pass1.getText().toString();
		String confirmation = pass2.getText().toString();
		// The password is optional; when given it needs at least MIN_PASS_LEN (4) characters. It must
		// equal the confirmation; the name is only checked when saving, since loading disables it.
		boolean valid = (password.isEmpty() || password.length() >= MIN_PASS_LEN) && password.equals(confirmation);
		if(mode == Boolean.FALSE) {
			valid &= !name.getText().toString().isEmpty();
		}
		return valid;
	}
	//==================================================================================================================
	//Checkbox methods:
	private final void selectProfilesDialog() {
		if(profiles != null && selected != null) {
			AlertDialog.Builder abdial = new AlertDialog.Builder(this);
			abdial.setMultiChoiceItems(profileLabels(profiles), selected, null);
			abdial.setTitle(R.string.ail_label_pexp);
			abdial.setNegativeButton(android.R.string.cancel, null);
			abdial.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog instanceof AlertDialog && which == DialogInterface.BUTTON_POSITIVE) {
						// Copies the checked state of the list positions into selected; positions
						// that were never checked read as false.
						SparseBooleanArray array = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
						if(array != null) {
							for(int i = 0; i < selected.length; i++) {
								selected[i] = array.get(i);
							}
						}
						printProfileSelectedText();
					}
				}
			});
			abdial.show();
		}
	}
	// Returns an empty array when nothing is selected and null when everything is selected
	private final DBProfile[] getSelectedProfiles() {
		// With three profiles, [true, false, true] returns the first and third profiles, and
		// [true, true, true] returns null.
		ArrayList<DBProfile> chosen = new ArrayList<DBProfile>();
		boolean all = true;
		boolean none = true;
		for(int i = 0; i < selected.length; i++) {
			if(selected[i]) {
				chosen.add(profiles.get(i));
				none = false;
			} else {
				all = false;
			}
		}
		// For an empty list both flags stay true, and this check wins, so the result is an empty
		// array.
		if(none) return new DBProfile[0];
		else if(all) return null;
		else return chosen.toArray(new DBProfile[0]);
	}
	private final String getSelectedProfilesIDs() {
		DBProfile[] selected = getSelectedProfiles();
		// For example, profile IDs 3 and 7 give "3|7".
		if(selected == null) return null;
		else if(selected.length <= 0) return "";
		StringBuilder result = new StringBuilder();
		for(int i =0; i < selected.length; i++) {
			if(i > 0) {
				result.append('|');
			}
			result.append(selected[i].getId());
		}
		return result.toString();
	}
	private final String getSelectedProfilesLabels() {
		DBProfile[] selected = getSelectedProfiles();
		// Uses the same convention as the IDs, which printProfileSelectedText maps to its "all"
		// and "none" labels.
		if(selected == null) return null;
		else if(selected.length <= 0) return "";
		StringBuilder result = new StringBuilder();
		for(int i =0; i < selected.length; i++) {
			if(i > 0) {
				result.append(", ");
			}
			result.append(selected[i].getName());
		}
		return result.toString();
	}
	private final void printProfileSelectedText() {
		if(tv_psel != null) {
			String txt = getSelectedProfilesLabels();
			if(txt == null) {
				tv_psel.setText(R.string.ail_label_pall);
			} else if(txt.isEmpty()) {
				tv_psel.setText(R.string.ail_label_pnon);
			} else {
				tv_psel.setText(txt);
			}
		}
	}
	/**
	 * Labels keep the list order, so dialog positions match the indices of selected.
	 */
	private final static CharSequence[] profileLabels(ArrayList<DBProfile> profiles) {
		if(profiles != null) {
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
			for(int i = 0; i < profiles.size(); i++) {
				labels.add(profiles.get(i).getName());
			}
			return labels.toArray(new CharSequence[0]);
		} else return null;
	}
	//==================================================================================================================
}
