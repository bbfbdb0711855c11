/*
 * Preference whose title and summary use a typeface loaded by FontLoader, from a fontFamily XML
 * attribute or from setFontFamily. The typeface is kept, so each onBindView applies it to the
 * title and summary views it finds, while setFontFamily also updates views bound earlier.
 */
package app.icons.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.fonts.FontLoader;

import res.StyleableAttrs;

public abstract class TypefacePreference extends BaseDialogPreference {

	private Typeface typeface;
	private TextView titleView;
	private TextView summaryView;

	public TypefacePreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		applyStyledAttributes(context, attrs);
	}

	public TypefacePreference(final Context context, final AttributeSet attrs,
							  final int defStyle) {
		super(context, attrs, defStyle);

		applyStyledAttributes(context, attrs);
	}

	private void applyStyledAttributes(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.fontFamily);
			// Only a non-null array is read and recycled; an absent attribute leaves the default
			// typeface.
			if (a != null) {
				String fontName = a.getString(0);
				if (fontName != null)
					setFontFamily(fontName);
				a.recycle();
			}
		}
	}

	public final void setFontFamily(final String font) {
		typeface = FontLoader.load(getContext(), font);
		// Views from the last bind get the new face at once, without waiting for a rebind.
		if (titleView != null)
			titleView.setTypeface(typeface);
		if (summaryView != null)
			summaryView.setTypeface(typeface);
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);

		titleView = (TextView) view.findViewById(android.R.id.title);
		summaryView = (TextView) view.findViewById(android.R.id.summary);
		// With no typeface loaded the views keep their default.
		if (typeface != null) {
			if (titleView != null)
				titleView.setTypeface(typeface);
			if (summaryView != null)
				summaryView.setTypeface(typeface);
		}
	}
}
