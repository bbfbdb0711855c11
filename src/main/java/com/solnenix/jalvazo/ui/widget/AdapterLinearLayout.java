/*
 * Shows every item of a ListAdapter as a child of this LinearLayout, with no scrolling or view
 * recycling. setAdapter moves the data-set observer to the new adapter and rebuilds the children,
 * and each later change notification rebuilds them again. A child's tag holds its position for
 * onClick.
 */
package com.solnenix.jalvazo.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.solnenix.jalvazo.R;

public class AdapterLinearLayout extends LinearLayout implements View.OnClickListener {

    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    public AdapterLinearLayout(Context context) {
        super(context);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Skipping the same adapter avoids registering the observer twice and a needless rebuild.
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(dataSetObserver);
            }
            this.adapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
            populateViews();
        }
    }

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            populateViews();
        }
    };

    /**
     * Removes all children and asks the adapter for fresh views, passing null as convertView so
     * nothing is reused. A null adapter leaves the layout empty.
     */
    private void populateViews() {
        removeAllViews();
        if (adapter != null) {
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                final View view = adapter.getView(i, null, this);
                // Stores the position, so the third item gets 2; onClick reads it back.
                view.setTag(i);
                view.setOnClickListener(this);
                view.setBackgroundResource(R.drawable.selector_list);
                addView(view);
            }
        }
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            // Passes null as the AdapterView because this layout is not one. With three items,
            // clicking the second reports position 1 and adapter.getItemId(1).
            final int position = (Integer) v.getTag();
            onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
        }
    }

}
