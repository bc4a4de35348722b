/*
 * Runs a tabbed file browser with one action-bar tab per ManagerType. Each tab's listener creates
 * a FragmentFileBrowserLCF the first time the tab is selected, and after that only detaches and
 * reattaches it. launchActivity puts a fresh random UUID in the intent; onCreate reads it back,
 * opens a Handler keyed by it and passes it to every fragment, and onPause closes that handler
 * only when the activity is finishing. The optional Boolean mode means load (true), save (false)
 * or plain browsing (null), and it sets the request code, the title and whether the OK button is
 * shown. Activity results are passed on to every manager that implements IPulseable.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.main.AbsActivity;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ActivityFileBrowser extends AbsActivity implements View.OnClickListener
{
	/**
	 * Extra and preference keys. LAST_TAB_NO is used both in the saved-instance bundle and in the
	 * activity's preferences.
	 */
	private static final String RANDOM_UUID = "random_uuid", LAST_TAB_NO = "last_tab_no", LAUNCH_MODE = "launch_mode";
	
	/**
	 * Request codes for startActivityForResult: LOAD_SETTINGS when mode is true, SAVE_SETTINGS
	 * when mode is false.
	 */
	public static final int LOAD_SETTINGS = 0x100, SAVE_SETTINGS = 0x200;
	
	/**
	 * Holds one fragment per tab, so a fragment keeps its state while other tabs are selected.
	 */
	private static final class TabListener implements ActionBar.TabListener
	{
		private final UUID uuid;
		private final ManagerType type;
		private final Boolean mode;
		private Fragment fragment;
		
		public TabListener(FragmentManager fm, UUID uuid, ManagerType type, Boolean mode) {
			this.uuid = uuid;
			this.type = type;
			this.mode = mode;
			// Picks up a fragment that the FragmentManager has already restored under this type's
			// tag, so onTabSelected reattaches it instead of adding a second one.
			fragment = fm.findFragmentByTag(type.toString());
		}
		
		@Override public final void onTabSelected(Tab tab, FragmentTransaction ft) {
			if(fragment == null) {
				fragment = FragmentFileBrowserLCF.newInstance(uuid, type, mode);
				ft.add(R.id.fragment_container, fragment, type.toString());
			}
			else ft.attach(fragment);
		}
		
		@Override public final void onTabUnselected(Tab tab, FragmentTransaction ft) {
			if(fragment != null) ft.detach(fragment);
		}
		
		@Override public final void onTabReselected(Tab tab, FragmentTransaction ft) {
			// Reselecting the current tab is passed to the fragment, but only if it is a
			// FragmentFileBrowser.
			if(fragment instanceof FragmentFileBrowser) ((FragmentFileBrowser)fragment).processTabReselect();
		}
	}
	
	/**
	 * With a null mode the activity is started without asking for a result. Any exception thrown
	 * while starting it is swallowed.
	 */
	public static final void launchActivity(Activity a, Boolean mode) {
		try {
			Intent i = new Intent(a, ActivityFileBrowser.class);
			i.putExtra(RANDOM_UUID, UUID.randomUUID().toString());
			if(mode != null) {
				i.putExtra(LAUNCH_MODE, (boolean)mode);
				a.startActivityForResult(i, mode ? LOAD_SETTINGS : SAVE_SETTINGS);
			}
			else a.startActivity(i);
		}
		catch(Throwable ign) {}
	}
	
	private Handler handler;
	private UUID uuid;
	/**
	 * Null when the intent has no launch-mode extra. Later code tests it with == Boolean.FALSE,
	 * which works because autoboxing a false boolean always yields the shared Boolean.FALSE
	 * instance.
	 */
	private Boolean mode;
	
	@Override protected final void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		if(i != null) {
			if(i.hasExtra(LAUNCH_MODE)) mode = i.getBooleanExtra(LAUNCH_MODE, true);
			// If the extra is missing, uuid stays null and that null is passed to
			// Handler.openHandler and to the fragments.
			if(i.hasExtra(RANDOM_UUID)) uuid = UUID.fromString(i.getStringExtra(RANDOM_UUID));
		}
		
		// Moves the tabs onto their own row instead of embedding them in the action bar.
		forceStackedTabs();
		// These initializations run before super.onCreate, because super.onCreate recreates any
		// saved fragments.
		FenmerenConfigurationFile.initialize(getResources().getString(R.string.base_config_extension));
		Manager_Local.initialize(this);
		Manager_Dropbox.initialize(getString(R.string.dropbox_app_key), getString(R.string.dropbox_app_secret));
		super.onCreate(savedInstanceState);
		handler = Handler.openHandler(uuid);
		
		setContentView(R.layout.activity_file_browser);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		ActionBar ab = getSupportActionBar();
		setActionBarCustom(R.layout.text_title_bar);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		TextView title = (TextView) findViewById(R.id.title);
		if(title != null) {
			// Shrinks the title to 80% of its layout size, so 20px becomes 16px.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 0.8f);
			if(mode != null) title.setText(mode ? R.string.option_load : R.string.option_save);
			else title.setText(R.string.option_canc);
		}
		// Tabs are added in ManagerType.values() order, so a tab's position equals its type's
		// ordinal. The tab restore below and saveLastType rely on this.
		for(ManagerType type: ManagerType.values()) {
			Tab tab = ab.newTab();
			tab.setTabListener(new TabListener(getSupportFragmentManager(), uuid, type, mode));
			tab.setCustomView(R.layout.activity_file_browser_tab);
			tab.setTag(type);
			ab.addTab(tab);
			ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
			TextView text = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
			if(icon != null) icon.setImageResource(type.getIconResource());
			if(text != null) text.setText(type.getTextResource());
		}
		
		// A position from the saved bundle, as after a rotation, takes priority over the stored
		// preference.
		if(savedInstanceState != null && savedInstanceState.containsKey(LAST_TAB_NO))
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(LAST_TAB_NO));
		else {
			ManagerType type = loadLastType();
			// If no preference was stored, no tab is selected here.
			if(type != null) getSupportActionBar().setSelectedNavigationItem(type.ordinal());
		}
		
		// The hint appears only on a fresh browse-only launch, not when the activity is recreated.
		if(mode == null && savedInstanceState == null)
			Toast.makeText(this, R.string.ail_canc_nfo, Toast.LENGTH_LONG).show();
	}
	
	@Override public final boolean onCreateOptionsMenu(Menu menu) {
		button_ko = (TextView) findViewById(R.id.left_text_titlebar_button);
		button_ok = (TextView) findViewById(R.id.right_text_titlebar_button);
		// Both title buttons are disabled while the handler is loading or saving. They stay
		// enabled if there is no handler.
		boolean is_not_working = handler != null ? !handler.isLoadingOrSaving() : true;
		if(button_ko != null) {
			button_ko.setEnabled(is_not_working);
			button_ko.setOnClickListener(this);
			button_ko.setVisibility(View.VISIBLE);
			// Moves the cancel button to the left edge. Passing 0 removes the ALIGN_PARENT_RIGHT
			// rule.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button_ko.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			button_ko.setLayoutParams(lp);
		}
		if(button_ok != null) {
			button_ok.setEnabled(is_not_working);
			// The OK button is shown only in save mode and is hidden in load and browse modes.
			if(mode == Boolean.FALSE) {
				button_ok.setOnClickListener(this);
				button_ok.setText(android.R.string.ok);
			}
			else button_ok.setVisibility(View.GONE);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override protected final void onPause() {
		// The handler is closed and the tab remembered only when the activity is finishing, not on
		// a configuration change. Otherwise a recreated activity would lose its handler.
		if(isFinishing()) {
			Handler.closeHandler(uuid);
			saveLastType();
		}
		super.onPause();
	}
	
	@Override protected final void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Every result goes to every IPulseable manager, whatever the request code.
		if(handler != null) for(ManagerType type: ManagerType.values()) {
			HandlerData hd = handler.getHandlerData(type);
			if(hd != null && hd.manager instanceof IPulseable)
				((IPulseable)hd.manager).onActivityResult_pulse(request, result, data);
		}
	}
	
	@Override protected final void onSaveInstanceState(Bundle outState) {
		outState.putInt(LAST_TAB_NO, getCurrentTab().getPosition());
		super.onSaveInstanceState(outState);
	}
	
	@Override public final void onBackPressed() {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			Tab t = ab.getSelectedTab();
			if(t != null) {
				Object o = t.getTag();
				if(o instanceof ManagerType) {
					Fragment f = getSupportFragmentManager()
						.findFragmentByTag(((ManagerType)o).toString());
					// If the current tab's fragment handles Back (returns true), nothing more
					// happens.
					if(f instanceof FragmentFileBrowser && ((FragmentFileBrowser)f).onBackPressed())
						return;
				}
			}
		}
		// While loading or saving, Back does nothing. Otherwise a confirmation dialog appears and
		// finishes the activity when confirmed.
		boolean noWork = handler != null ? !handler.isLoadingOrSaving() : true;
		if(noWork) MBox.show(ActivityFileBrowser.this,
			R.string.fman_abort_t, R.string.fman_abort_m, R.drawable.mbox_warn,
			new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private TextView button_ok, button_ko;
	@Override public final void onClick(View v) {
		// In save mode, OK opens ActivityInputLCF for the current tab's fragment. It does so only
		// when the handler is idle, the tab's data isn't working and its manager is connected.
		if(v == button_ok && mode == Boolean.FALSE) {
			if(handler != null && !handler.isLoadingOrSaving()) {
				HandlerData data = getCurrentData();
				if(data != null && !data.isWorking() && data.manager.isConnected())
					ActivityInputLCF.launchActivity(data.getAttachedFragment(), false);
			}
		}
		else if(v == button_ko) finish();
	}
	
	/**
	 * Returns null if there is no action bar or selected tab, or if the tab's tag isn't a
	 * ManagerType.
	 */
	private final ManagerType getCurrentType() {
		Tab tab = getCurrentTab();
		if(tab != null) {
			Object o = tab.getTag();
			if(o instanceof ManagerType) return (ManagerType)o;
		}
		return null;
	}
	
	private final Tab getCurrentTab() {
		ActionBar ab = getSupportActionBar();
		return ab == null ? null : ab.getSelectedTab();
	}
	
	private final HandlerData getCurrentData() {
		ManagerType type = getCurrentType();
		return type == null || handler == null ? null : handler.getHandlerData(type);
	}
	
	private final ManagerType loadLastType() {
		try {
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			// The default of -1, or a stored ordinal outside the range, makes the array index
			// throw; the catch then returns null.
			return ManagerType.values()[sp.getInt(LAST_TAB_NO, -1)];
		}
		catch(Throwable t) {
			return null;
		}
	}
	
	private final boolean saveLastType() {
		try {
			SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
			// If no tab type is current, the resulting exception is caught and false is returned.
			ed.putInt(LAST_TAB_NO, getCurrentType().ordinal());
			return ed.commit();
		}
		catch(Throwable t) {
			return false;
		}
	}
	// Calls the hidden setHasEmbeddedTabs(false) through reflection.
	private final void disableEmbeddedTabs(Object ab) {
		// Any failure, such as a null action bar or a class that doesn't declare this method, is
		// ignored and the tabs stay where the platform puts them.
		try {
			Method m = ab.getClass()
				.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			m.setAccessible(true); m.invoke(ab, false);
		}
		catch(Throwable ign) {}
	}
	private final void forceStackedTabs() { disableEmbeddedTabs(getSupportActionBar()); }
}
