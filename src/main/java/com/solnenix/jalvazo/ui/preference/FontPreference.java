/*
 * Shows a preference row whose title and summary are drawn in a chosen typeface. The font name
 * comes from styled attribute slot 0 at construction or from a later setFontName call. Either way,
 * the loaded Typeface is stored and applied to whichever title and summary views are currently
 * bound, and onBindView applies it again each time the row is bound.
 */
package com.solnenix.jalvazo.ui.preference;

import app.fonts.FontLoader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import res.StyleableAttrs;

/** A preference capable of displaying font **/
public class FontPreference extends PreferenceCompat {

    /**
     * Views from the most recent onBindView. They are null before the first bind, so a setFontName
     * call made from a constructor only stores the typeface.
     */
    private TextView titleView;
    private TextView summaryView;
    private Typeface typeface;

    public FontPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initFromAttributes(context, attrs);
    }

    public FontPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public FontPreference(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.FONT_PREFERENCE);
            if (a != null) {
                String font = a.getString(0);
                if (font != null) {
                    setFontName(font);
                }
                a.recycle();
            }
        }
    }

    public final void setFontName(String fontName) {
        typeface = FontLoader.load(getContext(), fontName);
        if (titleView != null) {
            titleView.setTypeface(typeface);
        }
        if (summaryView != null) {
            summaryView.setTypeface(typeface);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        titleView = (TextView) view.findViewById(android.R.id.title);
        summaryView = (TextView) view.findViewById(android.R.id.summary);

        // A null typeface leaves the views' existing typeface as it is.
        if(typeface !=null) {
            if (titleView != null) {
                titleView.setTypeface(typeface);
            }
            if (summaryView !=null) {
                summaryView.setTypeface(typeface);
            }
        }
    }
}
