/*
 * Lets the user name, clear or keep the entries of one tag shown as a list. onCreate looks up the
 * tag through ProfileListActivity.GLOBAL using the intent's "device-uid" and "tag-uid", and the
 * edited names in ProfileActivity.selected_tags; it finishes at once when either is missing. A row
 * tap opens a text dialog, and setName writes the result into that shared sparse map, then refills
 * the names list the adapter holds and redraws.
 */
package com.fenmeren.shared.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Tag;

import java.util.ArrayList;

/**
 * Names the entries of one customizable tag of the profile being edited. The names are kept in
 * ProfileActivity.selected_tags, one DBTag per entry index, and saved with the profile.
 */
public final class TagActivity extends AbsActivity implements AdapterView.OnItemClickListener {

	private Tag tag;
	private ProfileActivity.TagSparse sparse;
	/**
	 * The adapter keeps this same list instance, so refreshNames must refill it in place;
	 * assigning a new list would leave the adapter showing stale names.
	 */
	private final ArrayList<DBTag> names = new ArrayList<DBTag>();
	private TagRowDialogAdapter adapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);

		final String tagUid = getIntent().getStringExtra("tag-uid");
		final Device device = ProfileListActivity.GLOBAL == null ? null
				: ProfileListActivity.GLOBAL.devices().get(getIntent().getStringExtra("device-uid"));
		tag = device == null ? null : device.tags().get(tagUid);
		sparse = ProfileActivity.selected_tags == null ? null : ProfileActivity.selected_tags.get(tagUid);
		// onItemClick and setName dereference both fields, so the screen cannot work without them.
		if (tag == null || sparse == null) {
			finish();
			return;
		}
		refreshNames();
		adapter = new TagRowDialogAdapter(this, tag, names);
		final ListView list = (ListView) findViewById(R.id.tag_entries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustom(R.layout.text_title_bar);
		// tag is null only when onCreate has already called finish, but the menu may still be
		// built.
		if (tag != null) ((TextView) findViewById(R.id.title)).setText(tag.text().toString());
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});
		return true;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final View box = LayoutInflater.from(this).inflate(R.layout.ibox, null);
		final EditText value = (EditText) box.findViewById(R.id.value);
		// The map is keyed by entry position, which is also the row position because the adapter's
		// ids are positions.
		final DBTag current = sparse.get(position);
		if (current != null) value.setText(current.getName());

		new AlertDialog.Builder(this)
				.setTitle(tag.label().toString(position))
				.setMessage(R.string.tag_name_title)
				.setView(box)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Trimming turns a blank entry into "", which setName treats as clearing
						// the entry.
						setName(position, value.getText().toString().trim());
					}
				})
				.setNeutralButton(R.string.tag_name_clear, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						setName(position, "");
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** An empty name clears the entry. */
	private void setName(int position, String name) {
		if (name.isEmpty()) sparse.remove(position);
		else sparse.put(position, new DBTag(name, tag.uid(), tag.value().toString(position), 0));
		refreshNames();
		adapter.notifyDataSetChanged();
	}

	private void refreshNames() {
		names.clear();
		// Copies the names in key order; display does not depend on this order.
		for (int i = 0; i < sparse.size(); i++) names.add(sparse.valueAt(i));
	}
}
