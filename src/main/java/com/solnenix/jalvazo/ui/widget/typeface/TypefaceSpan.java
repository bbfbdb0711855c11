/*
 * Sets one typeface, loaded once in the constructor, on the paint for both the measure pass and
 * the draw pass, so the text is laid out and drawn with the same font and subpixel flag.
 */
package com.solnenix.jalvazo.ui.widget.typeface;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import app.fonts.FontLoader;

/**
 * Draws the spanned text with the font named by a string resource.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public TypefaceSpan(Context context, int resId) {
		typeface = FontLoader.fromResource(context, resId);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Measuring must change the paint just as drawing does, or line widths would not match the
		// drawn glyphs.
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
		// Subpixel positioning keeps the custom font's glyph spacing even.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
