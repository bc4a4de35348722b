package com.fenmeren.shared.main;

import android.content.Context;
import android.widget.ImageView;

/**
 * Finds the drawables named by the definitions and by the favorites.
 */
public final class Utils {

	private Utils() {}

	/**
	 * @return the id of the drawable with this name, or 0 when the name is empty or there is none.
	 */
	public static int imageId(Context context, String name) {
		if (context == null || name == null || name.isEmpty()) return 0;
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Shows the named drawable; a name without a drawable leaves the view as it is.
	 */
	public static void setImage(ImageView view, String name) {
		if (view == null) return;
		final int id = imageId(view.getContext(), name);
		if (id != 0) view.setImageResource(id);
	}
}
