/*
 * Reads a font path from a view's layout attributes and gives it to the view through the
 * TypefaceTarget callback. The view passed in must implement that interface, or the cast fails.
 */
package com.solnenix.jalvazo.ui.widget.typeface;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import res.StyleableAttrs;

public abstract class TypefaceHelper {

	public static void applyTypeface(AttributeSet attrs, View textView) {
		// In the layout editor preview no attribute is read, and the default font stays.
		if (textView.isInEditMode()) {
			return;
		}
		final TypedArray ta = textView.getContext().obtainStyledAttributes(attrs, StyleableAttrs.typefaceAttrs);
		// first attribute of the styleable holds the typeface path
		final String path = ta.getString(0);
		if (path != null) {
			((TypefaceTarget) textView).setTypeface(path);
		}
		ta.recycle();
	}

	public interface TypefaceTarget {

		void setTypeface(String path);
	}
}
