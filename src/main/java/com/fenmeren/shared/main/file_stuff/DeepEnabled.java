/*
 * Greys views out when they are disabled and restores them when they are enabled. setEnabled walks
 * a view tree: a text view gets its compound drawables tinted, an image view gets a colour filter,
 * and a view group passes the state down to each child recursively.
 */
package com.fenmeren.shared.main.file_stuff;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class DeepEnabled {
	//==================================================================================================================
	//FINALS:
	private static final int DISABLED_TINT = 0xB0686868;
	//==================================================================================================================
	//Statics:
	public static final void drawableEnabled(Drawable drawable, boolean enabled) {
		if(drawable != null) {
			if(enabled) {
				drawable.setColorFilter(null);
			} else {
				// SRC_ATOP tints only the drawable's non-transparent pixels and keeps its shape.
				drawable.setColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	public static final void imageEnabled(ImageView imgview) {
		if(imgview != null) {
			// Uses the view's current enabled state.
			imageEnabled(imgview, imgview.isEnabled());
		}
	}
	public static final void imageEnabled(ImageView imgview, boolean enabled) {
		if(imgview != null) {
			if(enabled) {
				imgview.clearColorFilter();
			} else {
				imgview.setColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	public static final void setEnabled(View view, boolean enabled) {
		if(view == null) return;
		// The enabled flag is set only when it changes, but the tint below is reapplied every
		// time.
		if(view.isEnabled() != enabled) {
			view.setEnabled(enabled);
		}
		if(view instanceof TextView) {
			Drawable[] drawables = ((TextView)view).getCompoundDrawables();
			for(Drawable d: drawables) {
				// mutate() gives this view its own drawable state, so the filter does not spread
				// to other views that share the same resource.
				if(d != null) drawableEnabled(d.mutate(), enabled);
			}
		} else if(view instanceof ImageView) {
			imageEnabled((ImageView)view, enabled);
		} else if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for(int i = 0; i < vg.getChildCount(); i++) {
				setEnabled(vg.getChildAt(i), enabled);
			}
		}
	}
	//==================================================================================================================
}
