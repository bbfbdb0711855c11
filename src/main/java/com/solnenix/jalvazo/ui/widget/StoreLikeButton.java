/*
 * Toggle button that shows a store app's like count and whether the user liked it, with text and
 * icon tinted by checked state. setStoreApp stores the app and copies its like total and liked
 * flag into the button. A click asks the app's Like object to like or unlike, redraws from it on
 * success and informs the OnLikeListener. Colors and the icon come from layout attributes read
 * once in the constructor.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.solnenix.jalvazo.model.store.StoreApp;

import locale.LocaleProvider;
import res.StyleableAttrs;

public class StoreLikeButton extends ToggleButton {

    /**
     * Tints the text and the icon with checkedColor or uncheckedColor; it is called from
     * setChecked rather than registered through setOnCheckedChangeListener.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setTextColor(isChecked ? checkedColor : uncheckedColor);
            if (icon != null) {
                icon.setColorFilter(isChecked ? checkedColor : uncheckedColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    };

    private OnLikeListener likeListener;

    private int checkedColor;

    private int uncheckedColor;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (storeApp == null) {
                return;
            }
            final StoreApp.Like like = storeApp.getLikes();
            if (like == null) {
                return;
            }
            // The branch follows the Like object's own liked flag, not the toggled checked state,
            // and only a true result from performUnlike or performLike updates the button and
            // notifies the listener.
            if (like.isUserLiked()) {
                if (like.performUnlike()) {
                    updateLikeState(storeApp);
                    if (likeListener != null) {
                        likeListener.onUnliked(storeApp);
                    }
                }
            } else {
                if (like.performLike()) {
                    updateLikeState(storeApp);
                    if (likeListener != null) {
                        likeListener.onLiked(storeApp);
                    }
                }
            }
        }
    };

    private Drawable icon;

    private StoreApp storeApp;

    public StoreLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        setOnClickListener(clickListener);
        if (attrs == null) {
            return;
        }
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.storeLikeButton);
        if (a != null) {
            // Both colors default to black when their attribute is missing; Attr values are
            // positions in the StyleableAttrs.storeLikeButton array.
            uncheckedColor = a.getColor(Attr.UNCHECKED_COLOR, Color.BLACK);
            checkedColor = a.getColor(Attr.CHECKED_COLOR, Color.BLACK);
            setTextColor(isChecked() ? checkedColor : uncheckedColor);
            final Drawable drawable = a.getDrawable(Attr.ICON);
            if (drawable != null) {
                // mutate() gives this button its own drawable state, so the color filter does not
                // tint other users of the same resource drawable.
                icon = drawable.mutate();
                icon.setColorFilter(isChecked() ? checkedColor : uncheckedColor, PorterDuff.Mode.MULTIPLY);
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            a.recycle();
        }
    }

    public StoreApp getStoreApp() {
        return storeApp;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Tinting runs only while a store app is set. The null check on the listener matters
        // because CompoundButton's constructor calls setChecked before this class's field
        // initializers have assigned checkedChangeListener.
        if (storeApp != null) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        likeListener = onLikeListener;
    }

    public void setStoreApp(StoreApp storeApp) {
        this.storeApp = storeApp;
        updateLikeState(storeApp);
    }

    private static interface Attr {
        int ICON = 0;
        int CHECKED_COLOR = 1;
        int UNCHECKED_COLOR = 2;
    }

    private void updateLikeState(StoreApp app) {
        if (app != null) {
            final StoreApp.Like like = app.getLikes();
            if (like != null) {
                // setTextOn sets only the label shown while checked, formatted with
                // LocaleProvider's locale; a total of 42 shows "42". With no app or no Like
                // object, it shows 0 and unchecks.
                setTextOn(String.format(LocaleProvider.getLocale(), "%d", like.getTotal()));
                setChecked(like.isUserLiked());
                return;
            }
        }
        setTextOn(String.format(LocaleProvider.getLocale(), "%d", 0));
        setChecked(false);
    }

    public static interface OnLikeListener {
        public void onUnliked(StoreApp app);

        public void onLiked(StoreApp app);
    }
}
