package com.fenmeren.shared.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.Tag;

import java.util.ArrayList;

/**
 * One row per entry of a tag: its image, its label and the name the user gave it. An item's text
 * is that name, or the label when the entry has none.
 */
public final class TagRowDialogAdapter extends BaseAdapter {

	private final Context context;
	private final Tag tag;
	private final ArrayList<DBTag> names;

	public TagRowDialogAdapter(Context context, Tag tag, ArrayList<DBTag> names) {
		this.context = context;
		this.tag = tag;
		this.names = names;
	}

	@Override public int getCount() {
		return tag == null ? 0 : Math.max(0, tag.count());
	}

	@Override public String getItem(int position) {
		final String name = name(position);
		return name != null ? name : tag.label().toString(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View view, ViewGroup parent) {
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.tag_row, parent, false);
		final ImageView image = (ImageView) view.findViewById(R.id.tag_row_image);
		final int id = Utils.imageId(context, tag.image().toString(position));
		image.setImageResource(id);
		image.setVisibility(id == 0 ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tag_row_text)).setText(tag.label().toString(position));
		final String name = name(position);
		final TextView nameView = (TextView) view.findViewById(R.id.tag_row_name);
		nameView.setText(name);
		nameView.setVisibility(name == null ? View.GONE : View.VISIBLE);
		return view;
	}

	/** The user's name for the entry at this position, matched by the entry's value. */
	private String name(int position) {
		if (names == null) return null;
		final String value = tag.value().toString(position);
		for (DBTag dbTag : names) {
			if (dbTag != null && value.equals(dbTag.getValue()) && dbTag.getName() != null && !dbTag.getName().isEmpty())
				return dbTag.getName();
		}
		return null;
	}
}
