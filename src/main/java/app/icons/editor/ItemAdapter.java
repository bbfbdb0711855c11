/*
 * Abstract ObjectListAdapter subclass that only forwards the context and item list to its parent.
 */
package app.icons.editor;

import android.content.Context;

import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.util.List;

public abstract class ItemAdapter extends ObjectListAdapter {
	public ItemAdapter(final Context context, final List items) {
		super(context, items);
	}
}
