/*
 * A base model for one settings row. It holds the title, summary, key, enabled flag and value,
 * inflates and binds a row view, and reports visible changes to a single package-level
 * ChangeListener. Most setters that affect what is shown call notifyChanged only when the value
 * actually changes. Editing uses DialogPreference2, a dialog built on first use whose button and
 * cancel events go to an EditorListener. When a preference hands such an editor its internal
 * listener, a positive answer stores the value through setWidgetValue and is then forwarded to any
 * listener set with setEditorListener.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.R;

import dialog.AlertDialogBuilder;

public abstract class BasePreference {

    public static interface PreferenceClickListener {
    }

    /**
     * Holds one value and shows it in a dialog that is built on the first edit. Subclasses supply
     * the content view through onCreateDialogView and add buttons by returning non-null labels
     * from the createDialogButton methods.
     */
    public static abstract class DialogPreference2 {

        private final Activity mContext;

        private final BasePreference mHost;

        private Dialog mDialog;
        private View mDialogView;

        private EditorListener mEditorListener;

        private CharSequence mTitle;

        /**
         * Passed to onBindDialogView on every edit and to each listener callback. It starts as the
         * constructor's default value and changes only through setValue.
         */
        private Object mValue;

        protected DialogPreference2(final Activity context, final EditorListener listener, final CharSequence title) {
            this(context, listener, title, null);
        }

        protected DialogPreference2(final Activity context, final EditorListener listener,
                final CharSequence title, final BasePreference host) {
            this(context, listener, title, host, null);
        }

        protected DialogPreference2(final Activity context, final EditorListener listener,
                final CharSequence title, final BasePreference host,
                final Object defaultValue) {
            this.mContext = context;
            this.mEditorListener = listener;
            this.mTitle = title;
            this.mHost = host;
            this.mValue = defaultValue;
        }

        /**
         * Builds the dialog. A null content view throws at once, because both the builder and
         * later binding need it. Each button is added only when its label method returns non-null,
         * so with the default methods the dialog has no title and no buttons and can only be
         * closed by cancelling.
         */
        protected Dialog createDialog() {
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this.mContext);

            final View dialogView = onCreateDialogView(this.mContext);
            if (dialogView == null) {
                throw new NullPointerException("onCreateDialogView() must not return null");
            }

            // Kept so that edit can rebind the same view on later shows without building the
            // dialog again.
            this.mDialogView = dialogView;

            dialogBuilder.setView(this.mDialogView);
            dialogBuilder.setTitle(createDialogTitle(this.mContext));

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    onDialogCancel();
                }
            });

            dialogBuilder.setCancelable(true);

            final CharSequence positiveButton = createDialogButtonPositive(this.mContext);
            if (positiveButton != null) {
                dialogBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onDialogClickPositive();
                    }
                });
            }

            final CharSequence negativeButton = createDialogButtonNegative(this.mContext);
            if (negativeButton != null) {
                dialogBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onDialogClickNegative();
                    }
                });
            }

            final CharSequence neutralButton = createDialogButtonNeutral(this.mContext);
            if (neutralButton != null) {
                dialogBuilder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onDialogClickNeutral();
                    }
                });
            }

            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    onDialogDismiss();
                }
            });

            Dialog dialog = dialogBuilder.create();
            // Set on the created Dialog rather than on the builder, so onDialogShow runs each time
            // the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    onDialogShow(dialog);
                }
            });

            return dialog;
        }

        protected CharSequence createDialogButtonNegative(final Context context) {
            return null;
        }

        protected CharSequence createDialogButtonNeutral(final Context context) {
            return null;
        }

        protected CharSequence createDialogButtonPositive(final Context context) {
            return null;
        }

        protected CharSequence createDialogTitle(final Context context) {
            return null;
        }

        public final void dismiss() {
            if (this.mDialog != null) {
                this.mDialog.dismiss();
            }
        }

        /**
         * The first call builds the dialog and later calls reuse it. The view is rebound with the
         * current value before every show, so a value set through setValue between edits appears
         * the next time. Returns this for chaining.
         */
        public DialogPreference2 edit() {
            if (this.mDialog == null) {
                this.mDialog = createDialog();
            }

            if (this.mDialogView != null) {
                onBindDialogView(this.mDialogView, this.mValue);
            }

            this.mDialog.show();

            return this;
        }

        protected final Activity getContext() {
            return this.mContext;
        }

        protected final Dialog getDialog() {
            return this.mDialog;
        }

        public EditorListener getEditorListener() {
            return this.mEditorListener;
        }

        public BasePreference getHost() {
            return this.mHost;
        }

        protected final CharSequence getTitle() {
            return this.mTitle;
        }

        public final Object getValue() {
            return this.mValue;
        }

        protected void onBindDialogView(final View view, final Object value) {
        }

        /**
         * Each of these hooks hands the listener the stored value, not what the view currently
         * shows. A subclass that reads its view must call setValue before calling super for the
         * edited value to reach the listener.
         */
        protected void onDialogCancel() {
            if (this.mEditorListener != null) {
                this.mEditorListener.onCancel2(this, this.mValue);
            }
        }

        protected void onDialogClickNegative() {
            if (this.mEditorListener != null) {
                this.mEditorListener.onNegative(this, this.mValue);
            }
        }

        protected void onDialogClickNeutral() {
            if (this.mEditorListener != null) {
                this.mEditorListener.onNeutral(this, this.mValue);
            }
        }

        protected void onDialogClickPositive() {
            if (this.mEditorListener != null) {
                this.mEditorListener.onPositive(this, this.mValue);
            }
        }

        protected void onDialogDismiss() {
        }

        protected void onDialogShow(final DialogInterface dialog) {
        }

        protected abstract View onCreateDialogView(Activity context);

        public void setEditorListener(EditorListener editorListener) {
            this.mEditorListener = editorListener;
        }

        public final DialogPreference2 setTitle(final CharSequence title) {
            this.mTitle = title;
            return this;
        }

        public void setValue(final Object value) {
            this.mValue = value;
        }

        /**
         * The editors store and call this as a raw type, so the value reaches callbacks unchecked,
         * as whatever was last passed to setValue.
         */
        public static interface EditorListener<T> {

            void onNegative(DialogPreference2 editor, T value);

            void onNeutral(DialogPreference2 editor, T value);

            void onCancel2(DialogPreference2 editor, T value);

            void onPositive(DialogPreference2 editor, T value);
        }
    }

    /**
     * Gives empty cancel, negative and neutral callbacks, leaving onPositive abstract, so an
     * implementer only handles confirmation.
     */
    public static abstract class EditorListenerAdapter implements DialogPreference2.EditorListener {

        public EditorListenerAdapter() {
            super();
        }

        @Override
        public void onCancel2(final BasePreference.DialogPreference2 editor, final Object value) {
        }

        @Override
        public void onNegative(final BasePreference.DialogPreference2 editor, final Object value) {
        }

        @Override
        public void onNeutral(final BasePreference.DialogPreference2 editor, final Object value) {
        }
    }

    /**
     * A static singleton counter that gives each constructed preference the next id.
     */
    private final static class IdGenerator {

        private static volatile IdGenerator instance;

        private long counter;

        static IdGenerator getInstance() {
            if (instance == null) {
                instance = new IdGenerator();
            }
            return instance;
        }

        /**
         * Returns the counter and then increments it: the first preference gets 0, the second 1,
         * and so on.
         */
        public long nextId() {
            return counter++;
        }
    }

    private final Activity mContext;

    private final LayoutInflater mLayoutInflater;
    private final long mId;
    private boolean mEnabled;
    private boolean mSelectable;
    private String mKey;
    /**
     * Set by onValueChanged; it lets setWidgetValue report the first value even when that value
     * equals the one already stored.
     */
    private boolean mOnValueChangedCalled;
    private String mVisibility;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private CharSequence mEditorTitle;
    private int mLayoutResource;
    private Bundle mExtras;
    private boolean mShouldDisableView;
    private Object mValue;
    private boolean mShouldSetWidgetValueOnEditorActionPositive;
    protected ChangeListener mInternalChangeListener;
    private PreferenceClickListener mOnPreferenceClickListener;

    private DialogPreference2.EditorListener mExternalEditorListener;
    /**
     * Routes an editor's four callbacks into this preference's onEditorAction hooks. A subclass
     * that gives its editors getInternalListener therefore gets the value stored on a positive
     * answer and the event forwarded to the external listener.
     */
    private final DialogPreference2.EditorListener mInternalListener = new DialogPreference2.EditorListener() {
        @Override
        public void onCancel2(final DialogPreference2 editor, final Object value) {
            onEditorActionCancel(editor, value);
        }

        @Override
        public void onNegative(final DialogPreference2 editor, final Object value) {
            onEditorActionNegative(editor, value);
        }

        @Override
        public void onNeutral(final DialogPreference2 editor, final Object value) {
            onEditorActionNeutral(editor, value);
        }

        @Override
        public void onPositive(final DialogPreference2 editor, final Object value) {
            onEditorActionPositive(editor, value);
        }
    };
    private boolean mRequired;
    private boolean mIsInArray;

    /**
     * Takes the next id. The defaults are: enabled, selectable, views disabled along with the row,
     * value stored on a positive answer, visibility "visible", and the base row layout.
     */
    public BasePreference(final Activity context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mId = IdGenerator.getInstance().nextId();

        this.mEnabled = true;
        this.mSelectable = true;
        this.mShouldDisableView = true;
        this.mShouldSetWidgetValueOnEditorActionPositive = true;
        this.mVisibility = "visible";
        this.mLayoutResource = R.layout.preference_base;
    }

    public void setOnPreferenceClickListener (PreferenceClickListener listener) {}

    boolean canRecycleLayout() {
        return true;
    }

    /**
     * The base version returns null and builds nothing, so a plain BasePreference does nothing on
     * click until a subclass overrides this.
     */
    public DialogPreference2 edit() {
        return null;
    }

    protected final Activity getActivity() {
        return this.mContext;
    }

    public CharSequence getEditorTitle() {
        return this.mEditorTitle;
    }

    protected final DialogPreference2.EditorListener getExternalEditorListener() {
        return this.mExternalEditorListener;
    }

    /**
     * Created on first access, so this never returns null and every caller shares the same Bundle.
     */
    public Bundle getExtras() {
        if (this.mExtras == null) {
            this.mExtras = new Bundle();
        }
        return this.mExtras;
    }

    public long getId() {
        return this.mId;
    }

    protected final DialogPreference2.EditorListener getInternalListener() {
        return this.mInternalListener;
    }

    public String getKey() {
        return this.mKey;
    }

    public int getLayoutResource() {
        return this.mLayoutResource;
    }

    public CharSequence getSummary() {
        return this.mSummary;
    }

    protected int getSummaryTextResId() {
        return android.R.id.summary;
    }

    public CharSequence getTitle() {
        return this.mTitle;
    }

    protected int getTitleTextResId() {
        return android.R.id.title;
    }

    /**
     * A non-null convertView is reused without inflating, so it must come from the same layout
     * resource. Binding always runs, so a recycled view shows this preference's state and not the
     * previous one's.
     */
    public View getView(final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = onCreateView(parent);
        }

        onBindView(view);

        return view;
    }

    String getVisibility() {
        return this.mVisibility;
    }

    public Object getWidgetValue() {
        return this.mValue;
    }

    public boolean isEnabled() {
        return this.mEnabled;
    }

    public boolean isInArray() {
        return this.mIsInArray;
    }

    public boolean isRequired() {
        return this.mRequired;
    }

    public boolean isSelectable() {
        return this.mSelectable;
    }

    public boolean isShouldDisableView() {
        return this.mShouldDisableView;
    }

    protected void notifyChanged() {
        if (this.mInternalChangeListener != null) {
            this.mInternalChangeListener.onChanged(this);
        }
    }

    /**
     * The title and summary views are looked up by id and skipped if the layout lacks them. Null
     * or empty text hides the view with GONE instead of leaving blank space.
     */
    protected void onBindView(final View view) {
        final TextView titleView = (TextView) view.findViewById(getTitleTextResId());
        if (titleView != null) {
            final CharSequence title = getTitle();

            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        final TextView summaryView = (TextView) view.findViewById(getSummaryTextResId());
        if (summaryView != null) {
            final CharSequence summary = getSummary();

            if (!TextUtils.isEmpty(summary)) {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        }

        // When this mode is off, the enabled state of the view tree is left as it was, which on a
        // recycled view may come from another preference.
        if (this.mShouldDisableView) {
            setChildrenEnabled(view, isEnabled());
        }
    }

    public void onClick() {
        edit();
    }

    protected View onCreateView(final ViewGroup parent) {
        return this.mLayoutInflater.inflate(this.mLayoutResource, parent, false);
    }

    /**
     * Each of these hooks forwards to the external listener when one is set. A subclass can
     * override them to act before forwarding.
     */
    protected void onEditorActionCancel(final DialogPreference2 preference, final Object value) {
        if (this.mExternalEditorListener != null) {
            this.mExternalEditorListener.onCancel2(preference, value);
        }
    }

    protected void onEditorActionNegative(final DialogPreference2 preference, final Object value) {
        if (this.mExternalEditorListener != null) {
            this.mExternalEditorListener.onNegative(preference, value);
        }
    }

    protected void onEditorActionNeutral(final DialogPreference2 preference, final Object value) {
        if (this.mExternalEditorListener != null) {
            this.mExternalEditorListener.onNeutral(preference, value);
        }
    }

    protected void onEditorActionPositive(final DialogPreference2 preference, final Object value) {
        // The value is stored before the external listener runs, so that listener already sees it
        // through getWidgetValue. Calling setShouldSetWidgetValueOnEditorActionPositive(false)
        // skips storing the value.
        if (this.mShouldSetWidgetValueOnEditorActionPositive) {
            setWidgetValue(value);
        }

        if (this.mExternalEditorListener != null) {
            this.mExternalEditorListener.onPositive(preference, value);
        }
    }

    /**
     * An override that does not call super leaves the flag false, so setWidgetValue then calls
     * onValueChanged again on every call with an equal value.
     */
    protected void onValueChanged(final Object newValue) {
        this.mOnValueChangedCalled = true;
    }

    public void performClick() {
        // A disabled preference ignores the click entirely and onClick is not called.
        if (!this.mEnabled) {
            return;
        }

        onClick();
    }

    /**
     * Sets the view itself and then recurses into every descendant, so nested layouts are covered.
     * Children are visited from last to first, but each is set independently, so the order has no
     * effect.
     */
    private void setChildrenEnabled(final View v, final boolean enabled) {
        v.setEnabled(enabled);

        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                setChildrenEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    public void setEditorListener(final DialogPreference2.EditorListener editorListener) {
        this.mExternalEditorListener = editorListener;
    }

    public void setEditorTitle(final CharSequence title) {
        this.mEditorTitle = title;
    }

    public void setEnabled(final boolean value) {
        if (this.mEnabled != value) {
            this.mEnabled = value;
            notifyChanged();
        }
    }

    public void setInArray(final boolean value) {
        if (this.mIsInArray != value) {
            this.mIsInArray = value;
            notifyChanged();
        }
    }

    public void setKey(final String key) {
        this.mKey = key;
    }

    public void setLayoutResource(final int value) {
        if (this.mLayoutResource != value) {
            this.mLayoutResource = value;
            notifyChanged();
        }
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null stops
     * notifications.
     */
    final void setOnPreferenceChangeInternalListener(final
            ChangeListener onPreferenceChangeInternalListener) {
        this.mInternalChangeListener = onPreferenceChangeInternalListener;
    }

    /**
     * Unlike the other flag setters, this does not call notifyChanged.
     */
    public void setRequired(final boolean required) {
        this.mRequired = required;
    }

    public void setSelectable(final boolean value) {
        if (this.mSelectable != value) {
            this.mSelectable = value;
            notifyChanged();
        }
    }

    public void setShouldDisableView(final boolean value) {
        if (this.mShouldDisableView != value) {
            this.mShouldDisableView = value;
            notifyChanged();
        }
    }

    public void setShouldSetWidgetValueOnEditorActionPositive(final boolean value) {
        this.mShouldSetWidgetValueOnEditorActionPositive = value;
    }

    public void setSummary(final CharSequence summary) {
        if (!Objects.equal(this.mSummary, summary)) {
            this.mSummary = summary;
            notifyChanged();
        }
    }

    public void setSummary(final int summaryResId) {
        setSummary(this.mContext.getText(summaryResId));
    }

    public void setTitle(final CharSequence title) {
        if (!Objects.equal(this.mTitle, title)) {
            this.mTitle = title;
            notifyChanged();
        }
    }

    public void setTitle(final int titleResId) {
        setTitle(this.mContext.getText(titleResId));
    }

    public void setVisibility(final String visibility) {
        // The argument must not be null, because equals is called on it.
        if (!visibility.equals(this.mVisibility)) {
            this.mVisibility = visibility;
            notifyChanged();
        }
    }

    public void setWidgetValue(final Object value) {
        // The comparison is null-safe. Example: on a new preference the value is null, and
        // setWidgetValue(null) takes the else branch. Because the flag is still false,
        // onValueChanged(null) runs once, with no notifyChanged. A second setWidgetValue(null)
        // does nothing. setWidgetValue("a") then stores the value, calls onValueChanged and
        // notifies.
        if (!Objects.equal(this.mValue, value)) {
            this.mValue = value;
            onValueChanged(this.mValue);
            notifyChanged();
        } else {
            if (!this.mOnValueChangedCalled) {
                onValueChanged(value);
            }
        }
    }

    public boolean shouldSetWidgetValueOnEditorActionPositive() {
        return this.mShouldSetWidgetValueOnEditorActionPositive;
    }

    /* package */ interface ChangeListener {
        /**
         * Called by notifyChanged after a setter changes what the row shows.
         */
        void onChanged(BasePreference preference);

        void onHierarchyChanged(BasePreference preference);

    }
}
