/*
 * Picks one of the button's looks from the DeviceAppState string, with each look's background,
 * text, text color, typeface, gravity and clickability read from XML attributes in the
 * constructor. DeviceAppStateButton.setState calls updateState when the state changes, and each
 * property setter here calls updateState with the current state so the new value shows at once.
 * The constructor applies no look, so the button keeps its plain XML appearance until a non-null
 * state is set or a setter runs.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.solnenix.jalvazo.model.device.DeviceAppState;

import app.compat.ViewBackgroundCompat;
import res.StyleableAttrs;

/**
 * Button with three looks (normal, installing, installed) read from attributes. Each apply method
 * sets every property (text color only when given), so switching state overwrites the previous look.
 */
public class StyledDeviceAppStateButton extends DeviceAppStateButton {

    /**
     * Typeface names passed to setTypeface(String); the normal one is read from the fontView
     * attributes and the other two from this button's own attributes.
     */
    private String installedTypeface;

    private String normalTypeface;

    private String installingTypeface;

    private Drawable normalBackground;

    private Drawable installingBackground;

    private Drawable installedBackground;

    private ColorStateList installedTextColor;

    private ColorStateList normalTextColor;

    private ColorStateList installingTextColor;

    private int normalGravity;

    private int installingGravity;

    private int installedGravity;

    /**
     * Whether the installed look accepts clicks; false unless the attribute sets it. The normal
     * look is always clickable and the installing look never is.
     */
    private boolean installedClickable;

    private CharSequence normalText;

    private CharSequence installingText;

    private CharSequence installedText;

    public StyledDeviceAppStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attr constants are positions in StyleableAttrs.styledDeviceAppStateButton and must match
        // its attribute order.
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.styledDeviceAppStateButton);
        if (a != null) {
            normalBackground = a.getDrawable(Attr.BACKGROUND_NORMAL);
            installingBackground = a.getDrawable(Attr.BACKGROUND_INSTALLING);
            installedBackground = a.getDrawable(Attr.BACKGROUND_INSTALLED);
            // getColorStateList and getText return null for a missing attribute, which later
            // leaves the text color unchanged and sets empty text when that look is applied.
            normalTextColor = a.getColorStateList(Attr.TEXT_COLOR_NORMAL);
            installingTextColor = a.getColorStateList(Attr.TEXT_COLOR_INSTALLING);
            installedTextColor = a.getColorStateList(Attr.TEXT_COLOR_INSTALLED);
            normalText = a.getText(Attr.TEXT_NORMAL);
            installingText = a.getText(Attr.TEXT_INSTALLING);
            installedText = a.getText(Attr.TEXT_INSTALLED);
            installingTypeface = a.getString(Attr.TYPEFACE_INSTALLING);
            installedTypeface = a.getString(Attr.TYPEFACE_INSTALLED);
            // normalGravity becomes -1 when its attribute is missing, and the installing and
            // installed gravities fall back to normalGravity.
            normalGravity = a.getInt(Attr.GRAVITY_NORMAL, -1);
            installingGravity = a.getInt(Attr.GRAVITY_INSTALLING, normalGravity);
            installedGravity = a.getInt(Attr.GRAVITY_INSTALLED, normalGravity);
            installedClickable = a.getBoolean(Attr.INSTALLED_CLICKABLE, false);
            a.recycle();
        }

        // The normal typeface is read from a second array, StyleableAttrs.fontView, at position 0,
        // apart from the state-specific typefaces above.
        final TypedArray fa = context.obtainStyledAttributes(attrs, StyleableAttrs.fontView);
        if (fa != null) {
            normalTypeface = fa.getString(0);
            fa.recycle();
        }
    }

    private void applyNormal() {
        setClickable(true);
        setText(normalText);
        // With a null color the last color set stays, so a look without its own color keeps the
        // previous look's color.
        if (normalTextColor != null) {
            setTextColor(normalTextColor);
        }
        setTypeface(normalTypeface);
        setGravity(normalGravity);
        // Padding is reset to zero on every apply, before the background is set.
        setPadding(0, 0, 0, 0);
        ViewBackgroundCompat.setBackground(this, normalBackground);
    }

    private void applyInstalled() {
        setClickable(installedClickable);
        setText(installedText);
        if (installedTextColor != null) {
            setTextColor(installedTextColor);
        }
        setTypeface(installedTypeface);
        setGravity(installedGravity);
        setPadding(0, 0, 0, 0);
        ViewBackgroundCompat.setBackground(this, installedBackground);
    }

    private void applyInstalling() {
        setClickable(false);
        setText(installingText);
        if (installingTextColor != null) {
            setTextColor(installingTextColor);
        }
        setTypeface(installingTypeface);
        setGravity(installingGravity);
        setPadding(0, 0, 0, 0);
        ViewBackgroundCompat.setBackground(this, installingBackground);
    }

    @Override
    protected void updateState(DeviceAppState state) {
        // Example: "queued" and "updating" show the installing look; "error", any unlisted string
        // and a null state all show the normal look.
        if (state == null) {
            applyNormal();
        } else {
            switch (state.getState()) {
                default:
                    applyNormal();
                    break;
                case "installed":
                    applyInstalled();
                    break;
                case "installing":
                case "queued":
                case "updating":
                    applyInstalling();
                    break;
                case "error":
                    applyNormal();
                    break;
            }
        }
    }

    /**
     * Declaration order does not matter; each value only has to equal that attribute's position in
     * the styleable array.
     */
    private static interface Attr {
        int GRAVITY_NORMAL = 1;
        int BACKGROUND_INSTALLED = 4;
        int BACKGROUND_INSTALLING = 5;
        int INSTALLED_CLICKABLE = 6;
        int TYPEFACE_INSTALLED = 7;
        int TYPEFACE_INSTALLING = 8;
        int GRAVITY_INSTALLED = 9;
        int GRAVITY_INSTALLING = 10;
        int TEXT_COLOR_INSTALLED = 11;
        int TEXT_COLOR_INSTALLING = 12;
        int TEXT_INSTALLED = 13;
        int TEXT_INSTALLING = 14;
        int TEXT_NORMAL = 3;
        int TEXT_COLOR_NORMAL = 0;
        int BACKGROUND_NORMAL = 2;
    }

    public Drawable getBackgroundInstalled() {
        return installedBackground;
    }

    public Drawable getBackgroundInstalling() {
        return installingBackground;
    }

    public Drawable getBackgroundNormal() {
        return normalBackground;
    }

    public ColorStateList getTextColorInstalled() {
        return installedTextColor;
    }

    public ColorStateList getTextColorInstalling() {
        return installingTextColor;
    }

    public ColorStateList getTextColorNormal() {
        return normalTextColor;
    }

    public CharSequence getTextInstalled() {
        return installedText;
    }

    public CharSequence getTextInstalling() {
        return installingText;
    }

    public CharSequence getTextNormal() {
        return normalText;
    }

    public void setBackgroundInstalled(Drawable backgroundInstalled) {
        this.installedBackground = backgroundInstalled;
        // Setters call updateState directly rather than setState, so the current look is reapplied
        // even though the state is unchanged; with no state set, this applies the normal look.
        updateState(getState());
    }

    public void setBackgroundInstalling(Drawable backgroundInstalling) {
        this.installingBackground = backgroundInstalling;
        updateState(getState());
    }

    public void setBackgroundNormal(Drawable backgroundNormal) {
        this.normalBackground = backgroundNormal;
        updateState(getState());
    }

    public void setTextColorInstalled(ColorStateList textColorInstalled) {
        this.installedTextColor = textColorInstalled;
        updateState(getState());
    }

    public void setTextColorInstalling(ColorStateList textColorInstalling) {
        this.installingTextColor = textColorInstalling;
        updateState(getState());
    }

    public void setTextColorNormal(ColorStateList textColorNormal) {
        this.normalTextColor = textColorNormal;
        updateState(getState());
    }

    public void setTextInstalled(CharSequence textInstalled) {
        this.installedText = textInstalled;
        updateState(getState());
    }

    public void setTextInstalling(CharSequence textInstalling) {
        this.installingText = textInstalling;
        updateState(getState());
    }

    public void setTextNormal(CharSequence textNormal) {
        this.normalText = textNormal;
        updateState(getState());
    }
}
