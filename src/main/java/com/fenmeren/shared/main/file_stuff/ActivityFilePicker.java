/*
 * Lets the user pick a file from local storage in a single FragmentFileBrowserPick, with no tabs.
 * launchActivity always starts it for a result with PICK_FILEITEM and a random UUID. onCreate uses
 * that UUID to open a Handler and to build the fragment, and onPause closes the handler when the
 * activity finishes. The fragment is added under MT_LOCAL's tag, which onBackPressed uses to find
 * it again.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.main.AbsActivity;

import java.util.UUID;

public final class ActivityFilePicker extends AbsActivity implements View.OnClickListener
{
	private static final String RANDOM_UUID = "random_uuid";
	
	/**
	 * Request code used by launchActivity.
	 */
	public static final int PICK_FILEITEM = 0x300;
	public static final String NAME_FILEITEM = "picked_file";
	
	/**
	 * Any exception thrown while starting the activity is swallowed.
	 */
	public static final void launchActivity(Activity a) {
		try {
			Intent i = new Intent(a, ActivityFilePicker.class);
			i.putExtra(RANDOM_UUID, UUID.randomUUID().toString());
			a.startActivityForResult(i, PICK_FILEITEM);
		}
		catch(Throwable ign) {}
	}
	
	private Handler handler;
	private UUID uuid;
	
	@Override protected final void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		// Without the extra, uuid stays null.
		if(i != null && i.hasExtra(RANDOM_UUID))
			uuid = UUID.fromString(i.getStringExtra(RANDOM_UUID));
		
		// Only the local manager is initialized, before super.onCreate.
		FenmerenConfigurationFile.initialize(getResources().getString(R.string.base_config_extension));
		Manager_Local.initialize(this);
		super.onCreate(savedInstanceState);
		handler = Handler.openHandler(uuid);
		
		setContentView(R.layout.activity_file_browser);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		setActionBarCustom(R.layout.text_title_bar);
		TextView title = (TextView) findViewById(R.id.title);
		if(title != null) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 0.8f);
			title.setText(R.string.afp_title);
		}
		
		// The MT_LOCAL tag lets onBackPressed find this fragment.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container,
			FragmentFileBrowserPick.newInstance(uuid), ManagerType.MT_LOCAL.toString());
		ft.commit();
	}
	
	@Override public final boolean onCreateOptionsMenu(Menu menu) {
		button_ko = (TextView) findViewById(R.id.left_text_titlebar_button);
		button_ok = (TextView) findViewById(R.id.right_text_titlebar_button);
		// Only the cancel button can be used; the OK button is disabled and hidden.
		if(button_ko != null) {
			button_ko.setEnabled(true);
			button_ko.setOnClickListener(this);
			button_ko.setVisibility(View.VISIBLE);
		}
		if(button_ok != null) {
			button_ok.setEnabled(false);
			button_ok.setVisibility(View.GONE);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override protected final void onPause() {
		// Closing the handler only when finishing keeps it open across configuration changes.
		if(isFinishing()) Handler.closeHandler(uuid);
		super.onPause();
	}
	
	@Override protected final void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Each result goes to every manager that implements IPulseable.
		if(handler != null) for(ManagerType type: ManagerType.values()) {
			HandlerData hd = handler.getHandlerData(type);
			if(hd != null && hd.manager instanceof IPulseable)
				((IPulseable)hd.manager).onActivityResult_pulse(request, result, data);
		}
	}
	
	@Override public final void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(ManagerType.MT_LOCAL.toString());
		// The fragment gets Back first; if it returns true, nothing else happens.
		if(f instanceof FragmentFileBrowser && ((FragmentFileBrowser)f).onBackPressed()) return;
		// While loading or saving, Back does nothing. Otherwise a dialog asks before finishing.
		boolean noWork = handler != null ? !handler.isLoadingOrSaving() : true;
		if(noWork) MBox.show(ActivityFilePicker.this,
			R.string.fman_abort_t, R.string.fman_abort_m, R.drawable.mbox_warn,
			new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private TextView button_ok, button_ko;
	@Override public final void onClick(View v) {
		// The OK button gets no click listener here, so only cancel is handled.
		if(v == button_ko) finish();
	}
}
