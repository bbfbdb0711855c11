/*
 * Gives app-local names to generated styleable arrays so that custom views can pass one to
 * obtainStyledAttributes. Each constant is the same array object as its R.styleable field, not a
 * copy, so its order follows the resource declaration, and the notes beside the constants give the
 * index of each attribute. Some pairs share one layout, such as fontFamily and FONT_PREFERENCE, or
 * disableViewPager and SWIPEABLE_VIEW_PAGER, but they point to separate styleables.
 */
package res;

import com.solnenix.jalvazo.R;

/**
 * Attribute sets read by the app's custom views and preferences through obtainStyledAttributes.
 * Callers read the entries by position, so each styleable's order matters.
 */
public final class StyleableAttrs {

    /** 0: typeface asset path. */
    public static final int[] typefaceAttrs = R.styleable.TypefaceTextView;
    /** 0: font name. */
    public static final int[] fontFamily = R.styleable.TypefacePreference;
    /** 0: font name. */
    public static final int[] FONT_PREFERENCE = R.styleable.FontPreference;
    /** 0: typeface asset path. */
    public static final int[] fontView = R.styleable.FontView;
    /** 0: maximum value (int). */
    public static final int[] maxValue = R.styleable.SeekBarPreferenceMaxValue;
    /** 0: hide the negative button (boolean). */
    public static final int[] hideNegativeButton = R.styleable.SeekBarPreferenceHideNegativeButton;
    /** 0: selected day text color, 1: today text color, 2: day text color. */
    public static final int[] WeekDaySelectionView = R.styleable.WeekDaySelectionView;
    /** 0: swipe enabled (boolean). */
    public static final int[] disableViewPager = R.styleable.DisableViewPager;
    /** 0: swipe enabled (boolean). */
    public static final int[] SWIPEABLE_VIEW_PAGER = R.styleable.SwipeableViewPager;
    /** 15 entries; see StyledDeviceAppStateButton.Attr for the positions. */
    public static final int[] styledDeviceAppStateButton = R.styleable.StyledDeviceAppStateButton;
    /** 0: overlay drawable. */
    public static final int[] OVERLAY_PIXELATED = R.styleable.OverlayPixelated;
    /** 0: label text. */
    public static final int[] PROGRESS_BUTTON = R.styleable.ProgressButton;
    /** 0: icon, 1: checked color, 2: unchecked color. */
    public static final int[] storeLikeButton = R.styleable.StoreLikeButton;
    /** 0: max length, 1: input type, 2: validation mode (ints). */
    public static final int[] EDIT_TEXT_DIALOG_PREFERENCE = R.styleable.EditTextDialogPreference;
    /** 0: check box text. */
    public static final int[] CheckBoxSeekBarDialogPreference = R.styleable.CheckBoxSeekBarDialogPreference;

    /**
     * Private and empty, so the class serves only as a holder of constants and is never
     * instantiated.
     */
    private StyleableAttrs() {
    }
}
