/*
 * Lets the user create or edit one profile: a name, a SIM number, an access code, an optional
 * prefix, a chosen device and values for that device's tags. onCreate reads the device list from
 * ProfileListActivity.GLOBAL and builds all_tags, which maps each device uid to a TagMap, and each
 * TagMap maps a tag uid to a sparse array of DBTag entries keyed by value index. When editing,
 * onCreate fills the fields and stored tag values from ProfileListActivity.selected_profile. It
 * then replays a click on the chosen device so the rest of the form matches that device. Tag rows
 * open TagActivity, while the static selected_tags points at the current device's TagMap. Saving
 * checks the fields, then inserts a new profile or updates the existing one and writes its
 * favorites and tags.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.AbsNodeBase;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Favorite;
import com.fenmeren.shared.definitions.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProfileActivity extends AbsActivity implements OnItemClickListener {

	/**
	 * Keys are indexes into a tag's list of values, as returned by tag.indexOf, and values are the
	 * DBTag rows to store for them.
	 */
	public final static class TagSparse extends SparseArray<DBTag> {
		// nothing added - just for naming
	}

	/**
	 * Maps a tag uid to the values picked for that tag; all_tags holds one of these per device.
	 */
	public final static class TagMap extends HashMap<String, TagSparse> {
		// nothing added - just for naming
		private static final long serialVersionUID = -1396004459277080809L;
	}

	/**
	 * Tag rows show a disclosure indicator as their check mark drawable, since a click opens
	 * another screen instead of choosing a row.
	 */
	private static final class TagAdapter extends AbsAdapter<Tag> {
		public TagAdapter(Context context, AbsList<Tag> items, View iconBoundsView) {
			// The empty typed array fills the list when items is null, and it also types the array
			// that toArray returns.
			super(context, items, new Tag[0], iconBoundsView);
		}

		public TagAdapter(Context context, AbsList<Tag> items, int iconWidth, int iconHeight) {
			super(context, items, new Tag[0], iconWidth, iconHeight);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
			view.setCheckMarkDrawable(R.drawable.disclosure_indicator_yellow);
			return view;
		}
	}

	private static final class DeviceAdapter extends AbsAdapter<Device> {
		public DeviceAdapter(Context context, AbsList<Device> items, View iconBoundsView) {
			super(context, items, new Device[0], iconBoundsView);
		}

		public DeviceAdapter(Context context, AbsList<Device> items, int iconWidth, int iconHeight) {
			super(context, items, new Device[0], iconWidth, iconHeight);
		}
	}

	/**
	 * Gap between a row's icon and its text, in density-independent pixels; getView converts it to
	 * pixels.
	 */
	private static final float LISTITEM_DRAWABLE_PADDING = 8f;

	/**
	 * Shows AbsNodeBase items as bold single-choice rows with an icon on the left; w and h give
	 * the icon size, and any value of zero or less means the drawable's own size is used.
	 */
	private static abstract class AbsAdapter<T extends AbsNodeBase> extends ArrayAdapter<T> {

		private final int w;
		private final int h;

		public AbsAdapter(Context context, AbsList<T> items, T[] defaultValues, View iconBoundsView) {
			// A null item list gives an adapter over defaultValues, which callers pass as an empty
			// array.
			super(context, android.R.layout.simple_list_item_single_choice,
					(items == null ? defaultValues : items.toArray(defaultValues)));

			int width = 0;
			int height = 0;

			// The size comes from the reference view's layout params; MATCH_PARENT and
			// WRAP_CONTENT are negative, so in those cases getView falls back to intrinsic bounds.
			final ViewGroup.LayoutParams params = iconBoundsView == null ? null : iconBoundsView.getLayoutParams();
			if (params != null) {
				width = params.width;
				height = params.height;
			}

			w = width;
			h = height;
		}

		public AbsAdapter(Context context, AbsList<T> items, T[] defaultValues, int iconWidth, int iconHeight) {
			super(context, android.R.layout.simple_list_item_single_choice,
					(items == null ? defaultValues : items.toArray(defaultValues)));

			w = iconWidth;
			h = iconHeight;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Resources r = getContext().getResources();
			// For example, 8dp on a screen with density 2.0 gives 16px after rounding.
			final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LISTITEM_DRAWABLE_PADDING,
					r.getDisplayMetrics());
			final TextView view = (TextView) super.getView(position, convertView, parent);
			view.setCompoundDrawablePadding(Math.round(px));
			view.setTypeface(null, Typeface.BOLD);

			final AbsNodeBase item = getItem(position);
			if (item != null) {
				try {
					// The uid is kept on the row view so onItemClick can pass it on for tag rows;
					// it is set before the icon lookup, so a failed icon still leaves it in place.
					view.setTag(item.uid());

					final int icon = Utils.imageId(getContext(), item.icon().toString());

					// The width is fixed to w and the height keeps the drawable's aspect ratio, so
					// h only gates this branch. For example, with w=48 and a 100x50 drawable,
					// ratio=0.5 and the height is 24.
					if (w > 0 && h > 0) {
						final Drawable d = getContext().getResources().getDrawable(icon);
						final float ratio = 1f * d.getIntrinsicHeight() / d.getIntrinsicWidth();
						final int imageHeight = Math.round(w * ratio);

						d.setBounds(0, 0, w, imageHeight);
						view.setCompoundDrawables(d, null, null, null);
					} else {
						view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
					}
				} catch (final Throwable e) {
					// ignore
				}
			}

			return view;
		}
	}

	private TagAdapter adapter_tags;
	private DeviceAdapter adapter_devices;
	/**
	 * Key into all_tags and the device id stored in the profile; kept in step with
	 * selected_device.
	 */
	private String selected_deviceid;

	private Device selected_device;
	private AbsList<Device> devices;
	private ListView list_tags;
	private ListView list_devices;
	private ImageView lock_image;
	/**
	 * Set on each device click to that device's TagMap. It is cleared when the activity finishes
	 * or is destroyed, but not on an ordinary pause.
	 */
	public static TagMap selected_tags;
	/**
	 * Built once in onCreate with an entry for every non-null device, so values picked for one
	 * device stay in place when the user switches to another.
	 */
	HashMap<String, TagMap> all_tags; // selected tag values per device uid
	BroadcastReceiver smsSentReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		lock_image = (ImageView) findViewById(R.id.lock_image);

		// Without GLOBAL, devices stays null and both lists start empty.
		if (ProfileListActivity.GLOBAL != null) {
			devices = ProfileListActivity.GLOBAL.devices();
		}

		list_tags = (ListView) findViewById(R.id.list_tags);
		list_tags.setOnItemClickListener(this);

		// lock_image serves only as the size reference for row icons.
		adapter_devices = new DeviceAdapter(this, devices, lock_image);

		list_devices = (ListView) findViewById(R.id.list_devices);
		list_devices.setOnItemClickListener(this);
		list_devices.setAdapter(adapter_devices);

		all_tags = new HashMap<String, TagMap>();
		if (devices != null) {
			for (final Device device : devices) {
				if (device == null) {
					continue;
				}

				final TagMap each = new TagMap();
				all_tags.put(device.uid(), each);

				// Every tag starts with an empty TagSparse, so later lookups by tag uid find an
				// entry for every non-null tag.
				for (final Tag tag : device.tags(true)) {
					if (tag == null) {
						continue;
					}

					each.put(tag.uid(), new TagSparse());
				}
			}
		}

		OpenContactsButtonListener();
		OpenSentSmsLogButtonListener();

		// A new profile starts on the first device, and the sent-SMS button is hidden because
		// there is no saved number yet.
		if (ProfileListActivity.selected_profile == null) {
			selected_device = (devices == null || devices.isEmpty() ? null : devices.get(0));
			selected_deviceid = (selected_device == null ? null : selected_device.uid());
			findViewById(R.id.sent_sms).setVisibility(View.GONE);
		} else {
			((EditText) findViewById(R.id.new_profile_name_textfield))
					.setText(ProfileListActivity.selected_profile.getName());
			((EditText) findViewById(R.id.sim_number_textfield))
					.setText(ProfileListActivity.selected_profile.getSim_number());
			((EditText) findViewById(R.id.code_textfield))
					.setText(ProfileListActivity.selected_profile.getAccess_code());
			((EditText) findViewById(R.id.prefix_textfield))
					.setText(ProfileListActivity.selected_profile.getPrefix());

			selected_deviceid = ProfileListActivity.selected_profile.getDevice();
			// Looks up the stored device by uid; if it is no longer in the list, no tags are
			// restored and no row is checked.
			selected_device = (devices == null ? null : devices.get(selected_deviceid));

			if (selected_device != null) {

				// This entry exists because selected_device comes from the same list that filled
				// all_tags above.
				final TagMap tags = all_tags.get(selected_device.uid());

				for (final Tag tag : selected_device.tags(true)) {
					if (tag == null) {
						continue;
					}

					final TagSparse sparse = tags.get(tag.uid());
					if (sparse == null) {
						continue;
					}

					final ArrayList<DBTag> storedTags = ProfileListActivity.selected_profile.getTags(tag.uid());
					if (storedTags == null) {
						continue;
					}

					for (final DBTag othertag : storedTags) {
						if (othertag == null) {
							continue;
						}

						// Stored values go in at their position in the tag's value list. Values
						// the tag no longer offers give -1 and are dropped, and when two stored
						// values share an index, the later one replaces the earlier.
						final int index = tag.indexOf(othertag.getValue());
						if (index >= 0) {
							sparse.append(index, othertag);
						}
					}
				}
			}

			findViewById(R.id.sent_sms).setVisibility(View.VISIBLE);
		}

		// Replaying the device click here sets the tag list, prefix row, code filter and
		// selected_tags before the user does anything. Passing a null view is enough because only
		// the tag branch reads the view.
		if (devices != null && selected_device != null) {
			final int index = devices.indexOf(selected_device);
			onItemClick(list_devices, null, index, 0);
			list_devices.setItemChecked(index, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title shows whether this is a new or an edited profile, and the Save button runs the
		// same validation as the back dialog's Yes.
		setActionBarCustom(R.layout.text_title_bar);

		if (ProfileListActivity.selected_profile == null) {
			((TextView) findViewById(R.id.title)).setText(R.string.new_profile_title);
		} else {
			((TextView) findViewById(R.id.title)).setText(R.string.edit_profile_title);
		}

		((TextView) findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButtonClicked();
			}
		});

		return true;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (adapter == list_devices) {
			selected_device = (devices == null ? null : devices.get(position));
			selected_deviceid = (selected_device == null ? null : selected_device.uid());
			// selected_tags always follows the device that was clicked, so tag edits made
			// elsewhere through it land in that device's TagMap.
			selected_tags = all_tags.get(selected_deviceid);

			if (selected_device != null) {
				// set default prefix if the field is empty
				final TextView prefix_field = (TextView) findViewById(R.id.prefix_textfield);
				if (prefix_field != null && prefix_field.getText().toString().trim().isEmpty()) {
					// The default prefix is filled in only when the field is blank, so a prefix
					// already typed or loaded is kept.
					prefix_field.setText(DBProfile.getDefaultPrefix(this));
				}
				findViewById(R.id.phone_prefix).setVisibility(selected_device.needPrefix() ? View.VISIBLE : View.GONE);
				findViewById(R.id.row_separator_2bis).setVisibility(
						selected_device.needPrefix() ? View.VISIBLE : View.GONE);

				final AbsList<Tag> tags = selected_device.tags(true);
				findViewById(R.id.set_tags_section).setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);
				// With no tags the section is hidden and the list adapter is cleared to null.
				adapter_tags = tags.isEmpty() ? null : new TagAdapter(this, tags, lock_image);
				list_tags.setAdapter(adapter_tags);

				// setup filter with proper length
				final EditText tf = (EditText) findViewById(R.id.code_textfield);
				if (tf != null) {
					// Replaces any earlier filter so typing stops at this device's code length;
					// saveButtonClicked checks the length again.
					tf.setFilters(new InputFilter[] { new LengthFilter(selected_device.codeLength()) });
				}
			}

		} else if (adapter == list_tags) {
			final Intent intent = new Intent(this, TagActivity.class);

			intent.putExtra("device-uid", selected_deviceid);
			// The row's tag holds the item uid set in AbsAdapter.getView.
			intent.putExtra("tag-uid", (String) view.getTag());

			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	public void OpenContactsButtonListener() {
		findViewById(R.id.add_number_image).setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Request code 0; the chosen number comes back through onActivityResult.
				XPickContact.startRequest(ProfileActivity.this, false, 0);
			}
		});
	}

	private void OpenSentSmsLogButtonListener() {
		findViewById(R.id.sent_sms).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the SMS viewer for whatever number is currently in the SIM field, saved or
				// not.
				sendIntent.setData(Uri.parse("sms:"
						+ ((TextView) findViewById(R.id.sim_number_textfield)).getText().toString()));
				startActivity(sendIntent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Yes saves, which may instead show a validation error and keep the screen open. Cancel
		// only closes the dialog, and No leaves without saving.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_changes_warning_title);
		builder.setMessage(R.string.save_changes_message);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				saveButtonClicked();
			}
		});
		builder.setNeutralButton(R.string.button_cancel, null);
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final XPickContact.Result result = XPickContact.endRequest(this, requestCode, resultCode, data, null);
		// Only a non-null picked number overwrites the SIM field.
		if (result != null && result.number != null) {
			((EditText) findViewById(R.id.sim_number_textfield)).setText(result.number);
		}
	}

	/**
	 * Only the selected device's values are written, so values picked for other devices are
	 * discarded. Each DBTag gets the profile id before SaveTag.
	 */
	public void saveTagsIntoDB(int profileid) {
		if (selected_deviceid != null) {
			final TagMap tags = all_tags.get(selected_deviceid);
			if (tags != null) {
				for (final TagSparse sparse : tags.values()) {
					if (sparse == null) {
						continue;
					}

					for (int index = 0; index < sparse.size(); index++) {
						final DBTag value = sparse.valueAt(index);
						if (value != null) {
							value.setId_profile(profileid);
							value.SaveTag();
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the device's built-in favorites into the profile. Positions count only non-null
	 * favorites, so they run 0, 1, 2 with no gaps, and a null command is stored as an empty
	 * string.
	 */
	public void saveFavsIntoDB(int profileid) {
		int index = 0;

		if (selected_device != null) {
			for (final Favorite fav : selected_device.favorites()) {
				if (fav == null) {
					continue;
				}

				final String title = fav.text().toString();
				final String icon = fav.icon().toString();
				final String command;
				{
					final String s = fav.commandString();
					command = (s == null ? "" : s);
				}

				new DBFavorite(title, icon, command, index++, new Date(), false, profileid).SaveFavorite();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new receiver is made on each resume and listens for the action string held in the
		// sms_sent_confirm resource.
		smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));

	}

	@Override
	protected void onPause() {
		super.onPause();

		// A pause caused by opening TagActivity keeps selected_tags; it is cleared only when this
		// activity is actually finishing.
		if (isFinishing()) {
			selected_tags = null;
		}

		synchronized (this) {
			if (smsSentReceiver != null) {
				// Undoes the registration made in onResume, keeping registrations paired across
				// pause and resume.
				unregisterReceiver(smsSentReceiver);
			}
		}
	}

	@Override
	protected void onDestroy() {
		selected_tags = null;
		super.onDestroy();
	}

	/**
	 * Checks run in order: empty fields, code length, then prefix format. The first failure shows
	 * a dialog and stops. The prefix is only read, and only checked, when the device needs one.
	 */
	public void saveButtonClicked() {
		String profileName = ((EditText) findViewById(R.id.new_profile_name_textfield)).getText().toString();
		String simNumber = ((EditText) findViewById(R.id.sim_number_textfield)).getText().toString();
		String accessCode = ((EditText) findViewById(R.id.code_textfield)).getText().toString();
		String prefix = null;

		if (selected_device != null && selected_device.needPrefix()) {
			prefix = ((EditText) findViewById(R.id.prefix_textfield)).getText().toString();
		}

		if (profileName.equals("") || simNumber.equals("") || accessCode.equals("")
				|| (prefix != null && prefix.isEmpty())) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.error_empty_fields);
			builder.setTitle(R.string.error_empty_fields_title);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		} else {

			if (selected_device != null && accessCode.length() > selected_device.codeLength()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(getResources().getString(R.string.error_code_length),
						selected_device.codeLength()));
				builder.setTitle(R.string.error_empty_fields_title);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
				return;
			}

			// check prefix
			if (prefix != null && !DBProfile.isValidPrefix(prefix)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_wrong_prefix);
				builder.setTitle(R.string.error_empty_fields_title);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
				return;
			}

			if (ProfileListActivity.selected_profile == null) {
				// A new profile goes at the end of the list; with 3 profiles stored it gets
				// position 3.
				final int new_position = (int) ProfileListActivity.DATABASE_HANDLER.countProfiles();
				final Date last_use_date = new Date();

				// The key returned by SaveProfile links the favorites and tags written next.
				final int key = (int) new DBProfile(profileName, simNumber, accessCode, selected_deviceid, new_position,
						last_use_date, prefix).SaveProfile();

				saveFavsIntoDB(key);
				saveTagsIntoDB(key);

			} else {
				// Favorites are replaced only when the device changed, because they come from the
				// device, while tags are always deleted and rewritten from all_tags.
				if (!selected_deviceid.equals(ProfileListActivity.selected_profile.getDevice())) {

					ProfileListActivity.selected_profile.deleteFavourites();
					saveFavsIntoDB(ProfileListActivity.selected_profile.getId());

				}
				ProfileListActivity.selected_profile.deleteTags();
				saveTagsIntoDB(ProfileListActivity.selected_profile.getId());

				ProfileListActivity.selected_profile.setDevice(selected_deviceid);
				ProfileListActivity.selected_profile.setName(profileName);
				ProfileListActivity.selected_profile.setSim_number(simNumber);
				ProfileListActivity.selected_profile.setAccess_code(accessCode);
				ProfileListActivity.selected_profile.setPrefix(prefix);

				ProfileListActivity.selected_profile.updateProfile();

			}
			// The screen closes only after a save that passed every check.
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_down);

		}
	}

}
