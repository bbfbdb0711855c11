/*
 * A preference whose value is a list of strings chosen from a fixed entries array, within a
 * minimum and maximum count. edit() builds a MultiSelectDialog from the preference's entries and
 * limits and its current list. The dialog keeps a boolean array parallel to entries, re-syncs it
 * from the list view on each tap, and on OK checks the count against the limits. A count out of
 * range shows a toast and keeps the dialog open; otherwise the selected strings are stored and the
 * dialog closes. setEntries must be called on a dialog before setValue, applySelection or view
 * creation, since all of these need the checked array.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.ToastHelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MultiSelectPreference extends BasePreference {

    /**
     * Null until setEntries; edit() passes it on to the dialog, whose setEntries reads its length,
     * so it must be set before edit().
     */
    private String[] entries;
    /**
     * 0 and Integer.MAX_VALUE together place no limit on the selection count.
     */
    private int minSelections = 0;
    private int maxSelections = Integer.MAX_VALUE;

    public MultiSelectPreference(Activity activity) {
        super(activity);
    }

    /**
     * The builder chain ends with setEntries before edit(), because onCreateDialogView throws
     * while entries or checked are null.
     */
    public static DialogPreference2 create(Activity activity,
            DialogPreference2.EditorListener listener,
            String editorTitle,
            String[] entries,
            int minSelections,
            int maxSelections) {

        return new MultiSelectDialog(activity, listener, editorTitle)
                .setMinCount(minSelections)
                .setMaxCount(maxSelections)
                .setEntries(entries)
                .edit();
    }

    /**
     * After super.onValueChanged, a null list clears the summary and any other list is joined with
     * ", ": ["Mon", "Wed"] gives "Mon, Wed", and an empty list gives an empty summary.
     */
    protected void updateSummary(List list) {
        super.onValueChanged(list);
        if (list == null) {
            setSummary(null);
        } else {
            //noinspection unchecked
            final List<String> strings = (List<String>) list;
            final String summary = TextUtils.join(", ", strings);
            setSummary(summary);
        }
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    public void setMaxSelections(int maxSelections) {
        this.maxSelections = maxSelections;
    }

    public void setMinSelections(int minSelections) {
        this.minSelections = minSelections;
    }

    @Override
    protected void onValueChanged(Object value) {
        updateSummary((List) value);
    }

    @Override
    public DialogPreference2 edit() {
        final List<String> list = (List<String>) getWidgetValue();
        // Min is applied before max, and each setter pulls the other limit along when they cross:
        // min 3 then max 2 leaves both at 2.
        final DialogPreference2 dialog = new MultiSelectDialog(getActivity(), getInternalListener(), getEditorTitle(), this, list)
                .setMinCount(minSelections)
                .setMaxCount(maxSelections)
                .setEntries(entries);
        // Comes after setEntries because setValue reaches applySelection, which throws until the
        // checked array exists.
        dialog.setValue((List<String>) getWidgetValue());
        return dialog.edit();
    }

    public static class MultiSelectDialog extends DialogPreference2 {

        private String[] entries;
        /**
         * checked[i] is true when entries[i] is selected; it is allocated by setEntries with the
         * same length as entries.
         */
        private boolean[] checked;
        private int minCount;
        private int maxCount = Integer.MAX_VALUE;
        private ListView listView;
        /**
         * The last validation toast, kept so onDialogDismiss can cancel it.
         */
        private Toast toast;

        public MultiSelectDialog(Activity activity, EditorListener listener, CharSequence title, BasePreference preference, List<String> list) {
            super(activity, listener, title, preference, list);
        }

        public MultiSelectDialog(Activity activity, EditorListener listener, CharSequence title) {
            super(activity, listener, title);
        }

        /**
         * Copies the list's checked positions into the array; a null SparseBooleanArray clears
         * every flag, and a null list leaves the array untouched.
         */
        private void readCheckedItems(ListView list) {
            if (list == null) {
                return;
            }
            final SparseBooleanArray checkedItems = list.getCheckedItemPositions();
            if (checkedItems == null) {
                Arrays.fill(checked, false);
            } else {
                for (int i = 0; i < checked.length; ++i) {
                    checked[i] = checkedItems.get(i);
                }
            }
        }

        /**
         * Returns 0 before setEntries has allocated the array.
         */
        private int countChecked() {
    		if (checked == null) {
    			return 0;
    		}
            int count = 0;
            for (boolean value : checked) {
                if (value) {
                    ++count;
                }
            }
            return count;
        }

        /**
         * Only min 1 with max 1 counts as single choice; min 0 with max 1 still uses
         * multiple-choice mode.
         */
        private boolean isSingleChoice() {
            return minCount == 1 && maxCount == 1;
        }

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return getTitle();
        }

        private void trackScreen() {
            App context = (App) getContext().getApplication();
            Tracker tracker = context.getTracker();
            tracker.setScreenName("Widget Settings Multiselect Enum");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * The recycled row view itself is the TextView; every row is marked activated and shows
         * its entry as text.
         */
        private final class ChoiceAdapter extends ObjectListAdapter {

            private ChoiceAdapter(Context context, String[] entries) {
                super(context, entries);
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getInflater().inflate(com.solnenix.jalvazo.R.layout.item_list_widget_settings, parent, false);
                }
                final TextView textView = (TextView) view;
                textView.setActivated(true);
                textView.setText((CharSequence) getItem(position));
                return view;
            }
        }

        /**
         * A no-op while listView is null, so applySelection can run before the view is bound and
         * bindDialogView re-applies the state later.
         */
        private void applyChecked(ListView list, boolean[] checked) {
            if (list == null || checked == null) {
                return;
            }
            for (int i = 0; i < checked.length; ++i) {
                list.setItemChecked(i, checked[i]);
            }
        }

        /**
         * Protected so another adapter can be supplied for the same entries.
         */
        protected ObjectListAdapter createAdapter(Context context, String[] entries) {
            return new ChoiceAdapter(context, entries);
        }

        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);
            AlertDialog alertDialog = (AlertDialog) dialog;
            Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Replacing the positive button's click listener stops the AlertDialog from closing on
            // OK by itself; onDialogClickPositive calls dismiss only when the count passes
            // validation.
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogClickPositive();
                }
            });
            trackScreen();
        }

        @Override
    	protected void onDialogDismiss() {
    		super.onDialogDismiss();
    		// Cancels any validation toast so it does not stay on screen after the dialog closes.
    		if (toast != null) {
    			toast.cancel();
    		}
    	}

        @Override
        protected View onCreateDialogView(Activity activity) {
            if (checked == null || entries == null) {
                throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
            }
            final View dialogView = LayoutInflater.from(activity).inflate(com.solnenix.jalvazo.R.layout.dialog_choice, null);
            final ListView list = (ListView) dialogView.findViewById(android.R.id.list);
    		// The list's choice mode follows the limits, so in single mode a tap unchecks the
    		// previous row.
    		list.setChoiceMode(isSingleChoice() ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
            list.setAdapter(createAdapter(activity, entries));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Single mode rebuilds the array from the tapped position (row 2 of 4 gives
                    // false, false, true, false); multiple mode reads back every position from the
                    // list.
                    if (isSingleChoice()) {
                        for (int i = 0; i < checked.length; ++i) {
                            checked[i] = (i == position);
                        }
                    } else {
                        readCheckedItems((ListView) parent);
                    }
                }
            });
            return dialogView;
        }

        /**
         * listView is first assigned here, so calls to applyChecked made before binding do
         * nothing; applySelection then pushes the given list onto the rows.
         */
        protected void bindDialogView(View view, List list) {
            listView = (ListView) view.findViewById(android.R.id.list);
            applySelection(list);
            applyChecked(listView, checked);
        }

        /**
         * Every value change goes through setValueList, keeping the checked array in step with the
         * stored list.
         */
        @Override
        public void setValue(Object value) {
            setValueList((List) value);
        }

        public void setValueList(List list) {
            super.setValue(list);
            applySelection(list);
        }

        @Override
        protected void onBindDialogView(View view, Object value) {
            bindDialogView(view, (List) value);
        }

        /**
         * Entries found in the collection are checked and all others cleared; values absent from
         * entries are ignored. With entries [A, B, C] and values {C, X} the array becomes false,
         * false, true.
         */
        public final void applySelection(Collection<String> values) {
            if (checked == null) {
                throw new IllegalStateException("Call setValues(String[]) first");
            }
            if (values == null || values.isEmpty()) {
                Arrays.fill(checked, false);
            } else {
                for (int i = 0; i < entries.length; ++i) {
                    final String val = entries[i];
                    checked[i] = values.contains(val);
                }
            }
            applyChecked(listView, checked);
        }

        /**
         * The result follows entry order, not tap order; it is null before setEntries and empty
         * when nothing is checked.
         */
        public final List<String> getSelectedValues() {
            if (entries == null || checked == null) {
                return null;
            }
            final List<String> list = new ArrayList<String>(entries.length);
            for (int i = 0; i < checked.length; ++i) {
                if (checked[i]) {
                    final String vt = entries[i];
                    list.add(vt.toString());
                }
            }
            return list;
        }

        /**
         * Keeps min no greater than max: with max 5, setMinCount(7) raises max to 7.
         */
        public MultiSelectDialog setMinCount(int minCount) {
            this.minCount = minCount;
            if (minCount > maxCount) {
                maxCount = minCount;
            }
            return this;
        }

        /**
         * Keeps min no greater than max: with min 4, setMaxCount(2) lowers min to 2.
         */
        public MultiSelectDialog setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            if (maxCount < minCount) {
                minCount = maxCount;
            }
            return this;
        }

        /**
         * Reuses the array when the length matches and allocates a new one otherwise; either way
         * every entry starts unchecked. A null argument throws NullPointerException.
         */
        public final MultiSelectDialog setEntries(String[] entries) {
            if (checked != null && checked.length == entries.length) {
                Arrays.fill(checked, false);
            } else {
                checked = new boolean[entries.length];
            }
            this.entries = entries;
            return this;
        }

        @Override
        protected void onDialogClickPositive() {
            final Context context = getContext();
            // This local count shadows the checked field. Max is tested before min; with max 3 and
            // 4 rows checked, the max error is shown and the dialog stays open.
            final int checked = countChecked();
            if (checked > maxCount) {
                // The limit is passed twice: once to pick the plural form and once as the format
                // argument.
                toast = ToastHelper.getInstance().showText(context, context.getResources().getQuantityString(R.plurals.widget_settings_select_max_error, maxCount, maxCount), Toast.LENGTH_LONG);
            } else if (checked < minCount) {
                toast = ToastHelper.getInstance().showText(context, context.getResources().getQuantityString(R.plurals.widget_settings_select_min_error, minCount, minCount), Toast.LENGTH_LONG);
            } else {
                // The value is stored through setValueList before the base handler runs, so the
                // base class sees the new selection.
                final List<String> selectedValues = getSelectedValues();
                setValueList(selectedValues);
                super.onDialogClickPositive();
                dismiss();
            }
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return context.getText(R.string.btn_dialog_ok);
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.btn_dialog_cancel);
        }
    }
}
