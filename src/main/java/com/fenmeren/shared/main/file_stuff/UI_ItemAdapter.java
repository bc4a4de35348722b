/*
 * Fills each row of the file browser list from an Item: an icon for its kind, the name, the
 * modification date and a readable size. Names with the Fenmeren configuration extension get their
 * own icon and bold italic text, and each row follows the parent's enabled state.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeren.shared.R;

import java.text.SimpleDateFormat;
import java.util.Date;

final class UI_ItemAdapter extends ArrayAdapter<Item>
	{
	/**
	 * Turns a 10-bit remainder into a fraction of the next unit.
	 */
	private static final double MAGIC_KILO = 1 / 1024D;
	private static final long ONE_KILO = 1024;
	private final LayoutInflater inflater;

	public UI_ItemAdapter(Context context)
		{
		super(context, R.layout.fragment_file_browser_item);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	@Override
	public final View getView(int position, View view, ViewGroup parent)
		{
		Item entry;
		// Recycled rows are reused; only a missing view is inflated.
		if (view == null) view = inflater.inflate(R.layout.fragment_file_browser_item, null);
		if ((entry = getItem(position)) != null && view != null)
			{
			// Stores the Item on the row so it can be read back from the view.
			view.setTag(entry);
			boolean is_fenmeren = FenmerenConfigurationFile.hasExtension(entry.name);
			ImageView type_icon = (ImageView)view.findViewById(R.id.fmi_icon);
			TextView text_name = (TextView)view.findViewById(R.id.fmi_name);
			TextView text_date = (TextView)view.findViewById(R.id.fmi_date);
			TextView text_size = (TextView)view.findViewById(R.id.fmi_size);
			if (type_icon != null)
				if (entry.isNone()) type_icon.setImageResource(R.drawable.fmi_none);
				else if (entry.isPath()) type_icon.setImageResource(R.drawable.fmi_path); 
				else type_icon.setImageResource(is_fenmeren ? R.drawable.fmi_fenmeren : R.drawable.fmi_file);
			if (text_name != null)
				{
				text_name.setText(entry.name);
				text_name.setTypeface(null, (is_fenmeren ? Typeface.BOLD_ITALIC : Typeface.NORMAL));
				}
			// SimpleDateFormat() uses the default locale's pattern.
			if (text_date != null) text_date.setText((new SimpleDateFormat()).format(new Date(entry.date)));
			if (text_size != null) text_size.setText(sizeString(entry.size));
			}
		DeepEnabled.setEnabled(view, parent.isEnabled());
		return view;
		}

	private static final String[] SIZEPOSTFIX = { "bytes", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB" };

	private static final String sizeString(long tmp_size)
		{
		int tmp_pos = 0;
		long tmp_last = tmp_size;
		// Divides by 1024 while above one unit, keeping the value before each shift for its
		// remainder. Exactly 1024 stays "1,024 bytes"; 1536 becomes 1 with remainder 512, printed
		// "1.50 KiB".
		while (tmp_size > ONE_KILO)
			{
			tmp_pos++;
			tmp_last = tmp_size;
			tmp_size >>>= 10L;  // Divide by 1024
			}
		if (tmp_pos > 0)
			{
			// Only the low 10 bits of the prior value, the part the last shift dropped, form the
			// fraction.
			tmp_last &= 0x000003FF;
			return String.format("%1.2f %s", tmp_size + MAGIC_KILO * tmp_last, SIZEPOSTFIX[tmp_pos]);
			}
		return String.format("%,d %s", tmp_size, SIZEPOSTFIX[tmp_pos]);
		}
	}
