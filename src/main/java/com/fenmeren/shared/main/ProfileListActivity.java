/*
 * Shows the stored profiles in a list whose rows can be dragged, and lets the user open, edit,
 * delete or reorder them, load or save settings, pick a definitions file and switch the UI
 * language. onCreate loads the shared Global definitions and the profile list from
 * DatabaseHandler, then wraps ProfileAdapter in a RecyclerViewDragDropManager. onResume refills
 * that same list object from the database and leaves any active mode. Three adapter flags
 * (editing, deleting, reordering) decide what a tap does, which indicator each row shows and
 * whether drags are allowed; Done and Back both clear them through doneButtonTouched. Row
 * positions travel as view tags, and after a reorder or delete AdjustProfilesPositions renumbers
 * and saves the list.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DatabaseHandler;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Global;
import com.fenmeren.shared.main.file_stuff.ActivityFileBrowser;
import com.fenmeren.shared.main.file_stuff.ActivityFilePicker;
import com.fenmeren.shared.main.file_stuff.MBox;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileListActivity extends AbsActivity implements View.OnLongClickListener, View.OnCreateContextMenuListener
{
	public static final String ARG_EXIT = "exit-command-argument";
	public static DatabaseHandler DATABASE_HANDLER;
	/**
	 * Loaded by loadGlobalDefinition only when null or forced, and replaced wholesale when a
	 * definitions file is picked in onActivityResult.
	 */
	public static Global 		  GLOBAL;
	/**
	 * Set to the tapped profile before ProfileActivity or CategoriesAndFavoritesActivity starts,
	 * and set to null by the plus button.
	 */
	public static DBProfile		  selected_profile;

	public ProfileListActivity() {super();}

	/**
	 * Parses R.xml.definitions into GLOBAL and keeps only the devices listed in
	 * R.array.available_devices, but does nothing when GLOBAL is already set and forceReload is
	 * false. On any throwable it posts a critical-error box to the UI thread, whose button
	 * finishes the activity, and returns false. GLOBAL then holds whatever had been assigned
	 * before the throw. The lock is on the class, so two callers cannot parse at once.
	 */
	private final synchronized static boolean loadGlobalDefinition(final Activity activity, final boolean forceReload)
	{
		if (forceReload || (GLOBAL == null))
			try
			{
				GLOBAL = Global.loadXML(activity, R.xml.definitions);
				GLOBAL.filterAvailableDevices(activity.getResources().getStringArray(R.array.available_devices));
			}
			catch(final Throwable error)
			{
				activity.runOnUiThread(new Runnable() {
					@Override public final void run() {
						MBox.show(activity, "Critical error", error.getMessage(), R.drawable.mbox_error, new DialogInterface.OnClickListener() {
							@Override public final void onClick(final DialogInterface dialog, final int which) {
								activity.finish();
							}});
					}});
				return false;
			}
		return true;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// forceReload is false, so a GLOBAL that is already loaded is kept, including one that was
		// replaced from a picked file before relaunch.
		loadGlobalDefinition(this, false);
        
		setContentView(R.layout.activity_profile_list);
        
		DATABASE_HANDLER = new DatabaseHandler(this.getApplicationContext());
		// All three drag triggers start off. setReordering later turns on initiate-on-move, so
		// rows can be dragged only in reorder mode.
		list_drag 	     = new RecyclerViewDragDropManager();
		list_drag.setInitiateOnLongPress(false);
		list_drag.setInitiateOnTouch(false);
		list_drag.setInitiateOnMove(false);
		// The adapter holds this same ArrayList object, so later code refreshes it in place
		// instead of reassigning it.
		list_profiles 	 = DATABASE_HANDLER.getAllProfiles();
		adapter 		 = new ProfileAdapter(list_drag, GLOBAL, list_profiles, ProfileItemClick);
		profile_list_view = (RecyclerView)findViewById(R.id.profile_list_view);
		profile_list_view.setAdapter(list_drag.createWrappedAdapter(adapter));
        profile_list_view.setLayoutManager(new LinearLayoutManager(this));
		profile_list_view.setHasFixedSize(true);
		list_drag.attachRecyclerView(profile_list_view);
	}
	
    /**
     * Wires the buttons of the custom title bar. Returning true marks the menu as created.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
	
		setActionBarCustom(R.layout.image_title_bar);

		final ImageButton info_button 	= (ImageButton)findViewById(R.id.info_button);
		final ImageButton plus_button 	= (ImageButton)findViewById(R.id.plus_button);
		final ImageButton menu_button 	= (ImageButton)findViewById(R.id.menu_button);
		final TextView 	  done_button 	= (TextView)findViewById(R.id.right_text_button);
 
		// For one specific app_name value the info button and centre image are hidden.
		// doneButtonTouched checks the same value so that it does not show the info button again.
		if (getResources().getString(R.string.app_name).equals("GSM-I-do"))
		{
			Log.d("DEBUG", "GSM-I-do App Version");
			info_button.setVisibility(View.INVISIBLE);
			ImageView centre_image = (ImageView) findViewById(R.id.centre_image);
			centre_image.setVisibility(View.INVISIBLE);  
		}
		
		plus_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Cleared so that the profile screen opens with no profile selected.
				selected_profile = null;
				final Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
		});

		menu_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileListActivity.this);
				// The three fixed entries always take indices 0 to 2. Edit and delete (3 and 4)
				// are added only when profiles exist, and reorder (5) only with two or more, so
				// the switch maps indices directly. Example: with one profile the dialog shows
				// five items and index 5 never occurs.
				final ArrayList<String> options = new ArrayList<String>();
				options.add(getString(R.string.option_load));
				options.add(getString(R.string.option_save));
				options.add(getString(R.string.option_canc));
				if(!list_profiles.isEmpty())
				{
					options.add(getString(R.string.option_edit));
					options.add(getString(R.string.option_delete));
					if(list_profiles.size() >= 2)
					options.add(getString(R.string.option_reorder));
				}
				builder.setTitle(R.string.options_menu_title)
					.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch(which)
							{
								case 0: // Profile->Load
									ActivityFileBrowser.launchActivity(ProfileListActivity.this, true);
								break;

								case 1: // Profile->Save
									ActivityFileBrowser.launchActivity(ProfileListActivity.this, false);
								break;

								case 3: // Profile->Edit
									adapter.setEditing(true);
									adapter.notifyDataSetChanged();
								break;

								case 4: // Profile->Delete
									adapter.setDeleting(true);
									adapter.notifyDataSetChanged();
								break;

								case 5: // Profile->Reorder
									adapter.setReordering(true);
									adapter.notifyDataSetChanged();
								break;

								case 2:
									ActivityFileBrowser.launchActivity(ProfileListActivity.this, null);
								break;
							}
							// Any choice from index 2 up hides the bar buttons and shows Done,
							// which is the way out of the edit, delete or reorder mode chosen
							// here.
							if(which >= 2)
							{
								done_button.setVisibility(View.VISIBLE);
								plus_button.setVisibility(View.INVISIBLE);
								menu_button.setVisibility(View.INVISIBLE);
								info_button.setVisibility(View.INVISIBLE);
							}
						}
				});
				builder.create().show();
			}
		});
 
		done_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				doneButtonTouched();
			}
		});
		
		findViewById(R.id.centre_image).setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				// The file picker's result comes back under PICK_FILEITEM in onActivityResult.
				ActivityFilePicker.launchActivity(ProfileListActivity.this);
				return true;
			}
		});

		info_button.setLongClickable(true);
		// The long press goes to this activity's onLongClick, which is the language chooser.
		info_button.setOnLongClickListener(this);

		info_button.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) 
			{
				final Intent intent = new Intent(ProfileListActivity.this, InfoActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
		});
	
		return true;
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// Refreshed in place because the adapter keeps a reference to this exact list.
		list_profiles.clear();
		list_profiles.addAll(DATABASE_HANDLER.getAllProfiles());
	
		adapter.notifyDataSetChanged();

		// Leaves any mode that was active when the activity paused, and saves the positions if it
		// was reordering.
		doneButtonTouched();
		if(list_profiles.isEmpty())
		{
			TextView hint = (TextView)findViewById(R.id.add_new_profile_hint);
			hint.setVisibility(View.VISIBLE);
		}
		else
		{
			ImageButton menu_button = (ImageButton)findViewById(R.id.menu_button);
			// findViewById returns null when the bar layout is not installed yet, so the button is
			// checked.
			if(menu_button != null)
				menu_button.setVisibility(View.VISIBLE);

			TextView hint = (TextView)findViewById(R.id.add_new_profile_hint);
			hint.setVisibility(View.GONE);
		}
	
		// It tests if SMS has been sent successfully
		smsSentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context c, Intent in) {

				// getResultCode carries the sender's result for this broadcast, and anything other
				// than RESULT_OK counts as a failure.
				if (getResultCode() != Activity.RESULT_OK)
				{
					Toast.makeText(getBaseContext(),
					R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getBaseContext(),
					R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A new receiver is registered on each resume and unregistered in onPause, so
		// registrations stay paired. Its action string comes from R.string.sms_sent_confirm.
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}

	/**
	 * Every ViewHolder shares this listener, and position comes from the row tag. Modes are
	 * checked in priority order: editing opens the profile editor, deleting asks for confirmation,
	 * reordering ignores the tap, and with no mode the categories screen opens. selected_profile
	 * is set first in every case, including reordering.
	 */
	private final AdapterView.OnItemClickListener ProfileItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			selected_profile = getDBProfile(position);
			if(adapter.isEditing())
			{
				final Intent intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
			else if(adapter.isDeleting())
				deleteDBProfile(selected_profile);
			else if(!adapter.isReordering())
			{
				final Intent intent = new Intent(ProfileListActivity.this, CategoriesAndFavoritesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
	};


		/**
		 * Binds list_profiles to rows and holds the mode flags. Whoever changes a flag must then
		 * call notifyDataSetChanged so that the row indicators redraw.
		 */
		private final class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder>	implements DraggableItemAdapter<ProfileAdapter.ViewHolder>
		{
			private final RecyclerViewDragDropManager manager;
			private final AdapterView.OnItemClickListener listener;
			private final List<DBProfile> profiles;
			private final Global global;
			private boolean editing;
			private boolean deleting;
			private boolean reordering;

			public ProfileAdapter(final RecyclerViewDragDropManager manager, Global global, final List<DBProfile> profiles, final AdapterView.OnItemClickListener listener) {
				super();

				// Stable ids come from each profile's database id in getItemId, so rows keep their
				// identity while they move.
				this.setHasStableIds(true);
				this.manager = manager;
				this.global  = global;
				this.listener = listener;
				this.profiles = profiles;
			}

			/**
			 * Holds one row's views and forwards taps to the adapter's listener with the position
			 * stored in the row tag. Long presses build their context menu in the activity.
			 */
			public final class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener
			{
				public final ImageView device_image;
				public final TextView  profile_name;
				public final TextView  profile_desc;				
				public final ImageView actual_state;

				public ViewHolder( final View itemView ) {
					super(itemView);

					itemView.setOnClickListener(this);
					itemView.setOnCreateContextMenuListener(ProfileListActivity.this);
					this.device_image = (ImageView)itemView.findViewById(R.id.device_image);
					this.profile_name = (TextView)itemView.findViewById(R.id.profile_title_text_view);
					this.profile_desc = (TextView)itemView.findViewById(R.id.profile_subtitle_text_view);
					this.actual_state = (ImageView)itemView.findViewById(R.id.right_image);
				}

				@Override
				public final void onClick(final View view)
				{
					// If the tag is missing, the Integer unboxing throws and the tap is ignored.
					// The same value is passed as both position and id.
					if((ProfileAdapter.this.listener != null) && (view != null))
						try
						{
							final int position = (Integer)view.getTag();
							ProfileAdapter.this.listener.onItemClick(null, view, position, position);
						}
						catch(final Throwable error) {}
				}
			}

			@Override public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				final View view = inflater.inflate(R.layout.profile_row, parent, false);
				return new ViewHolder(view);
			}

			@Override
			public final void onBindViewHolder(final ViewHolder view, final int position)
			{
				// getDBProfile returns null for an out-of-range position, and the row is then left
				// unbound.
				final DBProfile profile = getDBProfile(this.profiles, position);
				if((profile != null) && (view != null))
				{
					// The tag carries the position to the click and context-menu handlers. It is
					// rewritten on each bind, so a recycled view reports its current position.
					view.itemView.setTag(position);
					view.profile_name.setText(profile.getName());

					// profile.getDevice() is the key into global.devices(). When there is no
					// Global or no matching device, the icon and subtitle are not set.
					final Device device = (this.global == null) ? null : this.global.devices().get(profile.getDevice());
					if(device != null)
					{
						// Utils.imageId turns the icon name from the definitions into a drawable
						// id.
						final int resource = Utils.imageId(view.device_image.getContext(), device.icon().toString());
						view.device_image.setImageResource(resource);
						view.profile_desc.setText(device.text().toString());
					}

					// The indicator follows the same mode priority as the click listener, and no
					// mode shows the disclosure arrow.
					if (isEditing())
						view.actual_state.setImageResource(R.drawable.edit_indicator);
					else if (isDeleting())
						view.actual_state.setImageResource(R.drawable.delete_indicator);
					else if (isReordering())
						view.actual_state.setImageResource(R.drawable.reorder_indicator);
					else
						view.actual_state.setImageResource(R.drawable.disclosure_indicator_yellow);
				}
			}

			@Override
			public final int getItemCount()
			{
				return (this.profiles == null) ? 0 : this.profiles.size();
			}

		    @Override
		    public final long getItemId(int position)
		    {
				final DBProfile profile = getDBProfile(this.profiles, position);
				// Falls back to the base class id for an out-of-range position.
				return (profile != null) ? profile.getId() : super.getItemId(position);
		    }

			public final boolean isEditing() { return editing; }
			public final void setEditing(boolean editing) { this.editing = editing; }
			public final boolean isDeleting() { return deleting; }
			public final void setDeleting(boolean deleting) { this.deleting = deleting; }
			public final boolean isReordering() { return reordering; }
			/**
			 * Also switches drag-on-move, so leaving reorder mode stops new drags from starting.
			 */
			public final void setReordering(boolean reordering) {
				this.reordering = reordering;
				if(this.manager != null)
					this.manager.setInitiateOnMove(reordering);
			}

			@Override
			public final boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
				// This check and onCheckCanDrop allow dragging and dropping only in reorder mode.
				return this.isReordering();
			}

			@Override
			public final boolean onCheckCanDrop(int from, int to) {
				return this.isReordering();
			}

			@Override
			public final void onMoveItem(int from, int to) {
				// Changes only the in-memory list; AdjustProfilesPositions writes the new order to
				// the database later. Example: [A,B,C] with from 0 and to 2 becomes [B,C] and then
				// [B,C,A].
				final DBProfile profile = this.profiles.remove(from);
				this.profiles.add(to, profile);
			}

		    @Override
		    public final ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
		        // Returning null sets no limit on where a row can be dragged.
		        return null;
		    }
	}
	/**
	 * The adapter, list, drag manager and view are set in onCreate and used by every later
	 * callback.
	 */
	ProfileAdapter 			 adapter;
	ArrayList<DBProfile> 	 list_profiles;
	RecyclerViewDragDropManager list_drag;
	RecyclerView		  profile_list_view;
	ActionBar		  action_bar;
	private SharedPreferences preferences;
	BroadcastReceiver smsSentReceiver;
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		// No context menu is built while any mode is active, or when the view carries no Integer
		// position tag.
		if(adapter.isEditing() || // Edit
		   adapter.isDeleting() || // Delete
		   adapter.isReordering() ||// Reorder
		   !(view.getTag() instanceof Integer))
			return;

		final int position = (Integer) view.getTag();
		final DBProfile profile = list_profiles.get(position);

		menu.setHeaderTitle(profile.getName());

		final String [] selectedContextOptions = {
			getString(R.string.option_edit),
			getString(R.string.option_delete),
			getString(R.string.option_reorder)};

		for(int i=0; i<selectedContextOptions.length; i++)
		{
			// The item id is the option index (0 edit, 1 delete, 2 reorder), and the order field
			// carries the row position, which onContextItemSelected reads back with getOrder.
			MenuItem mItem = menu.add(Menu.NONE, i, position, selectedContextOptions[i]);

			// Reorder stays visible but is disabled when there are fewer than two profiles.
			if ((i==2) && ((list_profiles == null) || (list_profiles.size() < 2)))
				mItem.setEnabled(false);
		}
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		final int option = item.getItemId();
		final int position = item.getOrder();
		
		switch(option)
		{
			case 0: // Profile->Edit
				selected_profile = list_profiles.get(position);
				final Intent intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			break;

			case 1: // Profile->Delete
				// Goes through the confirmation dialog. An out-of-range position gives a null
				// profile, and then no dialog appears.
				deleteDBProfile(position);
			break;
			case 2: // Profile->Reorder
				// Enters reorder mode directly and shows Done, as the options menu does.
				adapter.setReordering(true);
 				ImageButton 		info_button = (ImageButton)findViewById(R.id.info_button);
				ImageButton 		plus_button = (ImageButton)findViewById(R.id.plus_button);
				ImageButton 		menu_button = (ImageButton)findViewById(R.id.menu_button);
				TextView    		done_button	= (TextView)findViewById(R.id.right_text_button);

				done_button.setVisibility(View.VISIBLE);
				plus_button.setVisibility(View.INVISIBLE);
				menu_button.setVisibility(View.INVISIBLE);
				info_button.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
      		break;
		}

		return true;
	}

	/**
	 * Saves each profile's list index as its stored position, so the database order matches the
	 * screen. Example: after C is dragged to the top of [A,B,C], C gets 0, A gets 1 and B gets 2.
	 * Every profile is saved, not only the ones that moved.
	 */
	private void AdjustProfilesPositions()
	{
		for(int iPos = 0; iPos < list_profiles.size(); iPos++)
		{
			DBProfile modifyProfile = list_profiles.get(iPos);
			modifyProfile.setPosition(iPos);
			modifyProfile.updateProfile();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves an active mode; only in normal mode does it offer to exit.
		if (!adapter.isEditing() && !adapter.isDeleting() && !adapter.isReordering())
			exitAppDialog();
		else
			doneButtonTouched();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so the receiver made on each resume is removed.
		synchronized(this)
		{
			if(smsSentReceiver != null)
				unregisterReceiver(smsSentReceiver);
		}
	}

	@Override
	protected final void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Load and save only report success; any other result code shows nothing.
		if((requestCode == ActivityFileBrowser.LOAD_SETTINGS) && (resultCode == RESULT_OK))
		{
			MBox.show(this, R.string.option_load, R.string.ail_load_done, R.drawable.mbox_info);
		}
		else if((requestCode == ActivityFileBrowser.SAVE_SETTINGS) && (resultCode == RESULT_OK))
		{
			MBox.show(this, R.string.option_save, R.string.ail_save_done, R.drawable.mbox_info);
		}
		else if((requestCode == ActivityFilePicker.PICK_FILEITEM) && (resultCode == RESULT_OK))
		{
			// PICK_FILEITEM returns the chosen file path in the "picked_file" extra.
			final String fileName = data.getStringExtra("picked_file");

			if((fileName != null) && (!fileName.isEmpty()))
				try
				{
					// The stream is closed in finally whether or not parsing succeeds. relaunch
					// runs only after a successful parse, and the new activity keeps this GLOBAL
					// because loadGlobalDefinition does not reload a non-null one.
					FileInputStream fis = new FileInputStream(fileName);
					try
					{
						GLOBAL = Global.loadXML(fis);
					}
					finally
					{
						fis.close();
					}
					relaunch();
				}
				catch(final Throwable error)
				{
					// On any failure, such as a missing file or bad XML, the message is shown and
					// the previous GLOBAL stays, because it is assigned only after loadXML
					// returns.
					MBox.show(this, "Critical error", error.getMessage(), R.drawable.mbox_error);
				}
		}
	}
	/**
	 * Restores the normal bar: Done is hidden, and plus, menu and (except for the special app
	 * name) info are shown. It then clears the first active mode it finds, and leaving reorder
	 * mode also saves the new order. With no mode set it only resets the bar. The buttons are
	 * null-checked because they belong to the custom bar.
	 */
	private void doneButtonTouched()
	{
		ImageButton 		  info_button = (ImageButton)findViewById(R.id.info_button);
		ImageButton 		  plus_button = (ImageButton)findViewById(R.id.plus_button);
		ImageButton 		  menu_button = (ImageButton)findViewById(R.id.menu_button);
		TextView    		  done_button = (TextView)findViewById(R.id.right_text_button);

		if ((done_button != null) && (info_button != null) && (plus_button != null) && (menu_button != null))
		{
			done_button.setVisibility(View.INVISIBLE);
			plus_button.setVisibility(View.VISIBLE);
			menu_button.setVisibility(View.VISIBLE);
			if (!getResources().getString(R.string.app_name).equals("GSM-I-do"))
			{
				Log.d("DEBUG", "GSM-I-do App Version");
				info_button.setVisibility(View.VISIBLE);
			}
		}

		if (adapter.isEditing())
		{
			adapter.setEditing(false);
			adapter.notifyDataSetChanged();
		}
		else if (adapter.isDeleting())
		{
			adapter.setDeleting(false);
			adapter.notifyDataSetChanged();
		}
		else if (adapter.isReordering())
		{
			adapter.setReordering(false);
			adapter.notifyDataSetChanged();
			AdjustProfilesPositions();
		}
	}	

	/**
	 * Lets the user force English or Italian, or return to the system locale. The choice is
	 * applied to the app Resources and to the default Locale, and then the activity is recreated
	 * so that all strings reload.
	 */
	@Override
	public final boolean onLongClick(final View view) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final	CharSequence [] languages 	= {"(auto)", "English", "Italiano"};

		builder.setItems(languages, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) 
		{
			String lang = null;			
			switch(which)
			{
				case 0: break; // (auto)
				case 1: lang = "en"; break; // English
				case 2: lang = "it"; break; // Italiano
			}

			final Resources res  = getResources();
			final Configuration config = res.getConfiguration();
			// (auto) takes the locale of the system Resources, which undoes any earlier override.
			config.locale = ((lang == null) ? Resources.getSystem().getConfiguration().locale : new Locale(lang));
			res.updateConfiguration(config, res.getDisplayMetrics());
			Locale.setDefault(config.locale);

			relaunch();
		}});
	
		builder.show(); 
		return true;
	}

	/**
	 * Finishes this instance and starts the same intent again, so the recreated activity picks up
	 * new resources or a new GLOBAL.
	 */
	private final void relaunch()
	{
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * A null list, or a position outside 0 to size-1, gives null. Example: with three profiles,
	 * positions 3 and -1 both return null.
	 */
	private final static DBProfile getDBProfile(final List<DBProfile> profiles, final int position)
	{
		return (profiles != null) ? ((position >= 0) && (position < profiles.size()) ? profiles.get(position) : null) : null;
	}

	private final DBProfile getDBProfile(final int position)
	{
		return getDBProfile(this.list_profiles, position);
	}

	/**
	 * Deletes the profile from the database first, then removes it from the list, then renumbers
	 * the rest so the stored positions stay 0 to n-1. When the list becomes empty it leaves any
	 * mode and shows the add-profile hint.
	 */
	private final void execDeleteDBProfile(final DBProfile profile)
	{
		if(profile != null)
		{
			profile.deleteProfile();
			this.list_profiles.remove(profile);
			this.adapter.notifyDataSetChanged();
			AdjustProfilesPositions();

			if(this.list_profiles.isEmpty())
			{
				doneButtonTouched();

				final TextView hint = (TextView)findViewById(R.id.add_new_profile_hint);
				hint.setVisibility(View.VISIBLE);
			}
		}
	}

	private final void deleteDBProfile(final int position)
	{
		deleteDBProfile(getDBProfile(position));
	}

	/**
	 * Only asks. The deletion happens in execDeleteDBProfile when Yes is pressed, and No just
	 * closes the dialog. A null profile shows no dialog.
	 */
	private final void deleteDBProfile(final DBProfile profile)
	{
		if(profile != null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.profile_delete_title);
			builder.setMessage(R.string.profile_delete_message);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						execDeleteDBProfile(profile);
					}})
				.setNegativeButton(R.string.button_no, null);

			builder.create().show();
		}
	}
}
