/*
 * Shows, for the profile chosen in ProfileListActivity, a grid of its device's command categories
 * and a grid of its favorites that can be reordered by drag and drop. Tapping a favorite combines
 * its command with the profile's access code and opens a dialog that sends it as an SMS to the
 * profile's SIM number. A receiver registered in onResume turns the send result into a toast.
 * Reorder mode is entered from a favorite's context menu. It disables the category grid and swaps
 * the title bar buttons. Leaving it through Done, back or a state save writes each favorite's list
 * index as its stored position.
 */
package com.fenmeren.shared.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.Category;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;

import java.util.ArrayList;

/**
 * Acts as the click listener for the title bar's Add button, which opens CustomizeActivity. Its
 * onCreateContextMenu expects the pressed view's tag to be the Integer index of a favorite.
 */
public final class CategoriesAndFavoritesActivity extends AbsActivity implements View.OnClickListener, View.OnCreateContextMenuListener {
    /**
     * Bundle key recording that reorder mode was active when state was saved, so onCreate can turn
     * it back on.
     */
    private static final String REORDER = "reorder";

	private DBProfile selected_profile;
	private Device device;
	private AbsList<Category> categories;
	
	/**
	 * The same list instance is handed to fav_adapter, so onResume and the delete path change it
	 * in place rather than replacing it.
	 */
	private ArrayList<DBFavorite> favorites;
	private RecyclerViewDragDropManager grid_drag;
    private CategoryAndFavoritesAdapter fav_adapter;
	private RecyclerView fav_gridview;
	private GridView cat_gridview;
	private CategoryAdapter cat_adapter;
	/**
	 * A new receiver is created and registered on each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver smsSentReceiver;

	/**
	 * Handles taps on favorite cells and does nothing while reordering. A position out of range
	 * gives null from getDBFavorite, and a favorite with no command string opens no dialog.
	 */
	final private AdapterView.OnItemClickListener FavoriteItemClick = new AdapterView.OnItemClickListener() {
        @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (fav_adapter.isReordering()) return;
			DBFavorite favorite = getDBFavorite(position);
			if (favorite != null) {
				String command = favorite.getCommand_string();
				if (command != null) {
				   // The access code is applied before the text is shown, so the dialog displays
				   // the same text that is later sent.
				   command = Command.applyAccessCode(command, selected_profile.getAccess_code());
					final AppCompatDialog dialog = new AppCompatDialog(CategoriesAndFavoritesActivity.this);
					dialog.setContentView(R.layout.send_sms_dialog);
		            dialog.setTitle(favorite.getName());
		            TextView tv = (TextView) dialog.findViewById(R.id.recipient_content); 
		            tv.setText(selected_profile.getSim_number());
		            tv = (TextView) dialog.findViewById(R.id.command_content);
		            tv.setText(command);
		            final String command_s = command;	// for use inside inner class.
		            dialog.findViewById(R.id.send_sms_confirm_button).setOnClickListener(new View.OnClickListener() {
		                @Override public void onClick(View v) {
		                	// Send & Close
		                	SmsManager smsManager = SmsManager.getDefault();
		                    // The broadcast action is the sms_sent_confirm string, the same one
		                    // the receiver in onResume filters on. Both must stay equal for the
		                    // result toast to appear.
		                    PendingIntent sentPI = PendingIntent.getBroadcast(CategoriesAndFavoritesActivity.this, 0, new Intent(CategoriesAndFavoritesActivity.this.getString(R.string.sms_sent_confirm)), 0);
		                	// The recipient is read from selected_profile again when the button is
		                	// clicked. No delivery intent is given, so only the sent result is
		                	// reported.
		                	smsManager.sendTextMessage(selected_profile.getSim_number(), null, command_s, sentPI, null);
		                	dialog.dismiss();
		                }
		            });
		            dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {					
		                @Override public void onClick(View v) {
		                	// Close
		                	dialog.dismiss();
		                }
		            });
		            dialog.show();
				}
			}
        }
    };
    
	@Override protected final void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_categories_and_favorites);
		
		// The category and favorite labels are drawn white only when the app name resource equals
		// this value.
		if (this.getResources().getString(R.string.app_name).equals("GSM-I-do")) {
			TextView TextViewCategories = (TextView) findViewById(R.id.categories_label);
			TextView TextViewFavorites = (TextView) findViewById(R.id.favorites_label);
			TextViewCategories.setTextColor(Color.WHITE);
			TextViewFavorites.setTextColor(Color.WHITE);
		}
		
		// The profile comes from the static selection made in ProfileListActivity. onBackPressed()
		// clears that selection. Without one, as after the process was restarted, the screen closes.
		selected_profile = ProfileListActivity.selected_profile;
		if (selected_profile == null) { finish(); return; }
		
		if (selected_profile != null) {
			// The device is looked up by the profile's device key. If it is not found, categories
			// stays null and CategoryAdapter shows an empty grid.
			device = ProfileListActivity.GLOBAL.devices().get(selected_profile.getDevice());
			if (device != null) categories= device.commandCategories();
		}
		
		// Drag & Drop.
	    grid_drag = new RecyclerViewDragDropManager();
	    // Disable the default behaviors to be able to implement triggers!
	    grid_drag.setInitiateOnLongPress(false);
	    grid_drag.setInitiateOnTouch(false);
	    grid_drag.setInitiateOnMove(false);

		favorites = selected_profile.getFavorites();
		View empty_layout = findViewById(R.id.fav_nonelabel);
		fav_adapter = new CategoryAndFavoritesAdapter(grid_drag, this, empty_layout, favorites, FavoriteItemClick);
		
		fav_gridview = (RecyclerView) findViewById(R.id.fav_gridview);		
		// The RecyclerView gets the drag manager's wrapped adapter rather than fav_adapter itself,
		// while data changes are still announced on fav_adapter.
		fav_gridview.setAdapter(grid_drag.createWrappedAdapter(fav_adapter));
		// Favorites are laid out in three columns.
		fav_gridview.setLayoutManager(new GridLayoutManager(this, 3));
		fav_gridview.setHasFixedSize(true);
		grid_drag.attachRecyclerView(fav_gridview);
		
		cat_gridview = (GridView) findViewById(R.id.cat_gridview);
		cat_adapter = new CategoryAdapter(this, categories);
		cat_gridview.setAdapter(cat_adapter);
		// The order was already saved in onSaveInstanceState before this flag was stored, so
		// reorder mode is resumed on a list that already holds the new positions.
		if (savedInstanceState != null) setUIReordering(savedInstanceState.getBoolean(REORDER, false));
	}
	
    /**
     * The title bar buttons exist only after setActionBarCustom inflates them. That is why
     * setUIReordering runs again here, since the call from onCreate fails inside its catch.
     */
    @Override public final boolean onCreateOptionsMenu(Menu menu) {
        setActionBarCustom(R.layout.text_title_bar);
        ((TextView)findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_done);
        findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {                   
            @Override public void onClick(View v) {
            	ReorderDoneButtonClicked();
            }
        });
        ((TextView)findViewById(R.id.left_text_titlebar_button)).setText(R.string.button_add);
        findViewById(R.id.left_text_titlebar_button).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(selected_profile.getName());
        setUIReordering(fav_adapter.isReordering());
        return true;
    }

    @Override public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	Object tag;
    	// The tag is assigned only when the first test passes. Reorder mode or a tag that is not
    	// an Integer gives no menu.
    	if (fav_adapter.isReordering() || !((tag = view.getTag()) instanceof Integer)) return; 
    	int pos = (Integer)tag;
		String mnu[] = { getString(R.string.option_edit),  getString(R.string.option_delete), getString(R.string.option_reorder) };
    	final DBFavorite fav = favorites.get(pos);
	    menu.setHeaderTitle(fav.getName());
	    for (int i = 0; i < mnu.length; i++) {
	    	// The item id is the index into mnu (0 edit, 1 delete, 2 reorder), and the favorite's
	    	// index is stored as the item's order, which onContextItemSelected reads back through
	    	// getOrder().
	    	MenuItem mItem = menu.add(Menu.NONE, i, pos, mnu[i]);
	    	// Reordering is offered only when there are at least two favorites.
	    	if (i == 2 && (this.favorites == null || this.favorites.size()<2)) {
	    	    mItem.setEnabled(false);
	    	}
	    }
   	}

    @Override public final boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 0: {
				DBFavorite fav = favorites.get(item.getOrder());
				// Custom favorites are edited in CustomizeActivity and the others in
				// FavoriteActivity. Both receive the favorite's id under "favorite_id_key".
				Intent intent = new Intent(this, fav.getIsCustom()? CustomizeActivity.class : FavoriteActivity.class);
				intent.putExtra("favorite_id_key", fav.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
			break;
    	case 1: {
    		// This overload resolves the index through getDBFavorite and then asks for
    		// confirmation before deleting.
    		deleteDBFavorite(item.getOrder());
    		}
    		break;
    	case 2 : {
    		setUIReordering(true);    		
    		}
    		break;
    	default:
    		break;
    	}
		// Returns true for every item id, including ids it does not handle.
		return true;
    }

    @Override public void onResume() {
        super.onResume();
        // Reloads the favorites on every resume so that edits made in other activities appear. The
        // list is refilled in place because the adapter holds this same instance.
        if (this.favorites != null) {
          this.favorites.clear();
          this.favorites.addAll(selected_profile.getFavorites());        
          this.fav_adapter.notifyDataSetChanged();
        }
        // Listener for messages from android.
        smsSentReceiver = new BroadcastReceiver(){
            @Override public void onReceive(Context context, Intent intent) {
                if (getResultCode() != RESULT_OK) {
                    // Sent failed
                    Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
                } else {
                    // The sms was sent successfully
                    Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Registered on the activity context. onPause removes it, so results that arrive while the
        // activity is paused produce no toast.
        registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
    }
    
	@Override protected final void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// A reorder still in progress is written to the database first. Then the flag is stored so
		// onCreate can re-enter reorder mode.
		if (fav_adapter.isReordering()) { 
			ReorderDoneButtonClicked();
			outState.putBoolean(REORDER, true);
		}
	}

	/**
	 * While reordering, clicks on the category grid are disabled, the Add button is hidden and the
	 * Done button is shown. Otherwise the opposite applies.
	 */
	private final void setUIReordering(boolean reorder_on) {
		cat_adapter.setEnabled(!reorder_on);
		fav_adapter.setReordering(reorder_on);
		try {
			findViewById(R.id.left_text_titlebar_button).setVisibility(reorder_on? View.GONE : View.VISIBLE);
			findViewById(R.id.right_text_titlebar_button).setVisibility(reorder_on? View.VISIBLE : View.GONE);
		} catch (Throwable e) {}	// Fails on 1st attempt to call this.
	}
	
	/**
	 * Each favorite's stored position becomes its current list index, saved one by one. For
	 * example, after dragging the third of three favorites to the top, it gets position 0 and the
	 * other two get 1 and 2.
	 */
	private final void ReorderDoneButtonClicked() {
		for (int i=0; i<favorites.size(); i++) {
			favorites.get(i).setPosition(i);
			favorites.get(i).updateFavorite();
		}
		setUIReordering(false);
	}

	/**
	 * A first back press only ends reorder mode and saves the order. Leaving the screen also
	 * clears the static selection, so a recreated instance finishes itself.
	 */
	@Override public final void onBackPressed() {
        // Exit reorganization mode, saving the new order.
        if (fav_adapter.isReordering()) ReorderDoneButtonClicked();
		else {
			super.onBackPressed();
			ProfileListActivity.selected_profile = null;
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

    @Override protected void onPause() {
    	super.onPause();
        synchronized (this) {
           if (smsSentReceiver != null) unregisterReceiver(smsSentReceiver);
        }
    }
	
    @Override public void onClick(View v) {
        Intent intent = new Intent(CategoriesAndFavoritesActivity.this, CustomizeActivity.class);
        startActivity(intent);    	
    }

    /** Figures out if the position popped-up from a list of favorites is valid, if so returns it. 
     * @param position: Position in the list of favorites (-1 returns null without error messages). 
     * @return The favorites on position given or null if the position could not return one. */
	private final DBFavorite getDBFavorite(int position) {
		// With three favorites, positions 0 to 2 return an item, while -1 or 3 return null. A null
		// list also returns null.
		return (favorites != null && position >= 0 && position < favorites.size())? favorites.get(position) : null;
	}
	
	/**
	 * After the favorite is deleted from storage and from the list, the remaining ones are
	 * renumbered so positions stay 0..n-1 without gaps. For example, deleting index 1 of four
	 * leaves three favorites stored as 0, 1 and 2.
	 */
	private final void execDeleteDBFavorite(DBFavorite favorite) {
		if (favorite != null) {
			favorite.deleteFavorite();
			favorites.remove(favorite);
			fav_adapter.notifyDataSetChanged();
			// Update positions.
			for (int i=0; i<favorites.size(); i++) {
				favorites.get(i).setPosition(i);
				favorites.get(i).updateFavorite();
			}
		}
	}
	private final void deleteDBFavorite(int position) {
			deleteDBFavorite(getDBFavorite(position));
	}
	/**
	 * A null favorite shows no dialog. Nothing is deleted until the user confirms with Yes.
	 */
	private final void deleteDBFavorite(final DBFavorite favorite) {
		if (favorite != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesAndFavoritesActivity.this);
			builder.setTitle(R.string.favorite_delete_title);
			builder.setMessage(R.string.favorite_delete_message);
			builder 
	           .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
	               @Override public final void onClick(DialogInterface dialog, int id) {
	                  execDeleteDBFavorite(favorite);
	               }
	           })
	           .setNegativeButton(R.string.button_no, null);
	        builder.create().show();
		}
		
	}

	/**
	 * Backs the category grid. enabled gates both the click listener and what the GridView reports
	 * as enabled cells.
	 */
	private final class CategoryAdapter extends ArrayAdapter<Category> implements View.OnClickListener {
        private boolean enabled = true;
        
        public CategoryAdapter(Context context, AbsList<Category> categories_list) {
            // The categories are copied into a new array at construction, so later changes to the
            // list do not reach the grid. A null list gives an empty grid.
            super(context, R.layout.category_cell, (categories_list == null)? new Category[0] : categories_list.toArray(new Category[0]));
        }

        @Override public final View getView (int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.category_cell, parent, false);
            if(view != null){
                TextView info_text = (TextView) view.findViewById(R.id.info_textfield);
                ImageView info_icon = (ImageView) view.findViewById(R.id.info_icon);
                ImageView icon = (ImageView) view.findViewById(R.id.category_cell_background);
                // A recycled cell gets the listener again only while enabled. When disabled, the
                // image is made unclickable instead.
                if (enabled) icon.setOnClickListener(this);
                else icon.setClickable(false);
                Category category = getItem(position);
                if (category != null) {
                   // The category uid is stored as the tag, and onClick casts it back to String to
                   // pass it to CommandsListActivity.
                   icon.setTag(category.uid());
                   info_text.setText(category.text().toString());
                   Utils.setImage(info_icon, category.icon().toString());
                } else {
                   icon.setTag(null);
                   info_text.setText(R.string.no_category);
                   info_icon.setImageResource(R.drawable.no);
                }
            }
            return view;
        }

        @Override public final void onClick(View v) {
        	if (enabled) {
            // Show the list of commands for the category clicked.
        	   String cat = (String)v.getTag();
        		Intent intent = new Intent(getContext(), CommandsListActivity.class);
        		intent.putExtra("commands_category_key", cat);
        		CategoriesAndFavoritesActivity.this.startActivity(intent);    		
        		CategoriesAndFavoritesActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        	}
        }
        
        /**
         * Returning false here and from isEnabled makes the GridView treat every cell as disabled
         * while reordering.
         */
        @Override public final boolean areAllItemsEnabled() {
        	return enabled;
        }
        
        @Override public final boolean isEnabled(int position) {
        	return enabled;
        }
        
        /**
         * Notifies only on a real change, so getView runs again and reapplies the click state to
         * every visible cell.
         */
        public final void setEnabled(boolean enable) {
        	if (enabled != enable) {
        		enabled = enable;
        		notifyDataSetChanged();	// Update list.
        	}
        }
	}
}
