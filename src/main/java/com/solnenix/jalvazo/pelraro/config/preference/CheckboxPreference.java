/*
 * Shows a boolean setting as a checkable row and flips it on each click. onBindView finds the
 * Checkable view and seeds it from the widget value. Later value changes pass through
 * onValueChanged into updateChecked, which tells the base class and then updates the view. A click
 * stores the inverted value and reports it through onEditorActionPositive, using a CheckboxEditor
 * whose dialog view is null. A null value is treated as unchecked everywhere.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.view.View;
import android.widget.Checkable;

import com.solnenix.jalvazo.R;

public class CheckboxPreference extends BasePreference {
    private Checkable checkBox;


    public CheckboxPreference(final Activity activity) {
        super(activity);
        this.setLayoutResource(R.layout.preference_checkbox);
    }

    public static DialogPreference2 createEditor(final Activity activity, final DialogPreference2.EditorListener listener, final String title) {
        return new CheckboxEditor(activity, listener, title).edit();
    }

    @Override
    protected void onValueChanged(final Object value) {
        updateChecked((Boolean) value);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        // The checkable is looked up under android.R.id.title; when the bound layout has no such
        // view it stays null, and both updates skip the view.
        this.checkBox = (Checkable) view.findViewById(android.R.id.title);
        if (this.checkBox != null) {
            final Boolean value = (Boolean) getWidgetValue();
            this.checkBox.setChecked(value != null ? value : false);
        }
    }

    protected void updateChecked(final Boolean checked) {
        // The base class is told first, so the stored value changes even before any view has been
        // bound.
        super.onValueChanged(checked);
        if (this.checkBox != null) {
            this.checkBox.setChecked(checked != null ? checked : false);
        }
    }

    @Override
    public void onClick() {
        Boolean checked = (Boolean) getWidgetValue();
        // Null or false becomes true and true becomes false, so an unset value turns on at the
        // first click.
        checked = checked == null || checked.booleanValue() == false;
        setWidgetValue(checked);
        // A CheckboxEditor is built around the new value and handed straight to the
        // positive-action path, so the change is reported without a dialog being shown.
        onEditorActionPositive(new CheckboxEditor(getActivity(), getInternalListener(), getEditorTitle(), this, checked), checked);
    }

    private static final class CheckboxEditor extends DialogPreference2 {
        private CheckboxEditor(final Activity activity, final EditorListener listener, final String title) {
            super(activity, listener, title);
        }

        private CheckboxEditor(final Activity activity, final EditorListener listener, final CharSequence title, final BasePreference preference, final Boolean value) {
            super(activity, listener, title, preference, value);
        }

        @Override
        protected View onCreateDialogView(final Activity activity) {
            return null;
        }
    }
}
