/*
 * A single-choice preference whose value is one string picked from a list in a dialog. The
 * preference and every dialog opened by edit() share one EnumAdapter. Tapping a row stores that
 * item, locks the list and the Cancel button, then confirms and closes 180 ms later. The committed
 * value returns through onValueChanged to updateSummary. The static create opens the same dialog
 * with its own adapter and no backing preference.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.util.List;

public class EnumPreference extends WidgetBackedPreference {

    /**
     * Passed both to setWidget and to each EnumDialog built by edit(), so setEntries changes the
     * items the dialogs list as well.
     */
    private final EnumAdapter adapter;

    public EnumPreference(Activity activity, List entries) {
        super(activity);
        adapter = new EnumAdapter(activity, entries);
        setWidget(adapter);
    }

    /**
     * Uses the three-argument EnumDialog constructor, so no preference or initial value is given
     * and no row starts checked; a fresh EnumAdapter keeps this list separate from any
     * EnumPreference.
     */
    public static DialogPreference2 create(Activity activity,
            DialogPreference2.EditorListener listener,
            String editorTitle,
            List entries) {
        return new EnumDialog(activity, listener, editorTitle, new EnumAdapter(activity, entries)).edit();
    }

    /**
     * super.onValueChanged runs first, then the labels change: inside an array the value becomes
     * the title and the summary is cleared, otherwise the value becomes the summary under the
     * unchanged title.
     */
    protected void updateSummary(String value) {
        super.onValueChanged(value);
        if (isInArray()) {
            setTitle(value);
            setSummary(null);
        } else {
            setSummary(value);
        }
    }

    /**
     * Replaces the items of the adapter that edit() hands to its dialogs.
     */
    public void setEntries(List entries) {
        adapter.setItems(entries);
    }

    @Override
    protected void onValueChanged(Object value) {
        // Values must be Strings; any other type throws ClassCastException here.
        updateSummary((String) value);
    }

    @Override
    public DialogPreference2 edit() {
        // The current widget value becomes the dialog's initial value, which onCreateDialogView
        // uses to check the matching row.
        final String value = (String) getWidgetValue();
        final EnumDialog dialog = new EnumDialog(getActivity(), getInternalListener(), getEditorTitle(), this, value, adapter);
        return dialog.edit();
    }

    /**
     * Tapping a row is itself the confirmation: there is no positive button, only Cancel.
     */
    private static class EnumDialog extends DialogPreference2 implements AdapterView.OnItemClickListener {

        private final ObjectListAdapter adapter;
        /**
         * Assigned in onCreateDialogView; setListEnabled and onItemClick dereference it, so they
         * only work once the view has been created.
         */
        private AbsListView listView;

        public EnumDialog(Activity activity, EditorListener listener, CharSequence title, BasePreference preference, Object value, ObjectListAdapter adapter) {
            super(activity, listener, title, preference, value);
            this.adapter = adapter;
        }

        public EnumDialog(Activity activity, EditorListener listener, CharSequence title, ObjectListAdapter adapter) {
            super(activity, listener, title);
            this.adapter = adapter;
        }

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return getTitle();
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            View view = LayoutInflater.from(activity).inflate(com.solnenix.jalvazo.R.layout.dialog_choice, null, false);
            listView = (AbsListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            // Checks and scrolls to the current value by matching its toString against the adapter
            // items. When indexOf returns -1, nothing is checked.
            Object value = getValue();
            if (value != null) {
                int index = adapter.indexOf(value.toString());
                if (index != -1) {
                    listView.setSelection(index);
                    listView.setItemChecked(index, true);
                }
            }
            return view;
        }

        /**
         * Sends an analytics screen view named "Widget Settings Enum" through the tracker held by
         * the App application object; the cast fails if the application is not an App.
         */
        private void trackScreen() {
            App context = (App) getContext().getApplication();
            Tracker tracker = context.getTracker();
            tracker.setScreenName("Widget Settings Enum");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);
            trackScreen();
            // Re-enables the list and Cancel on each show, undoing the lock that onItemClick
            // applies before closing.
            setListEnabled(true);
        }

        /**
         * Only the negative button is toggled because createDialogButtonPositive returns null.
         * getDialog() is cast to AlertDialog, so this must run after the dialog exists.
         */
        private void setListEnabled(boolean enabled) {
            listView.setEnabled(enabled);
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setClickable(enabled);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            listView.setItemChecked(position, true);
            setValue(parent.getItemAtPosition(position));
            // Locking right after the tap stops a second tap or a Cancel from acting while the
            // delayed confirmation is pending.
            setListEnabled(false);
            // confirm and close after a short delay
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDialogClickPositive runs before dismiss, so the value set by the tap is
                    // committed while the dialog is still open.
                    onDialogClickPositive();
                    dismiss();
                }
            }, 180);
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            // Returning null leaves the dialog without an OK button.
            return null;
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.btn_dialog_cancel);
        }
    }

    /**
     * Rows come from item_list_dialog, with each item written into its text1 view; items must be
     * CharSequence.
     */
    private static final class EnumAdapter extends ObjectListAdapter {

        EnumAdapter(Context context, List entries) {
            super(context, entries);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final EnumAdapter.EnumViewHolder holder;
            // A new row is inflated only when none is recycled; the holder stored in the tag saves
            // the findViewById lookup on reuse.
            if (view == null) {
                view = getInflater().inflate(com.solnenix.jalvazo.R.layout.item_list_dialog, parent, false);
                holder = new EnumAdapter.EnumViewHolder();
                final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
                holder.text = textView;
            } else {
                holder = (EnumAdapter.EnumViewHolder) view.getTag();
            }
            // The item is cast to CharSequence, so an entry of another type throws
            // ClassCastException when its row is drawn.
            holder.text.setText((CharSequence) getItem(position));
            return view;
        }

        private static final class EnumViewHolder {
            TextView text;
        }
    }
}
