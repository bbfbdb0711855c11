/*
 * Lets the user pick one widget from a list and returns it to the target fragment. onCreate reads
 * the widgets and the current widget id from the arguments. onCreateDialog shows them in a
 * ListView through WidgetAdapter, which draws a check on the row whose id matches. Tapping a row
 * records that widget and moves the check, and the Done button delivers the recorded widget under
 * EXTRA_SELECTED_WIDGET.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;
import com.solnenix.jalvazo.ui.widget.typeface.FontCheckedTextView;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class WidgetPickerDialog extends ResultDialogFragment implements AdapterView.OnItemClickListener {

   private static final String EXTRA_CURRENT_WIDGET_ID = "WidgetPickerDialog.EXTRA_CURRENT_WIDGET_ID";
   private static final String EXTRA_WIDGETS = "WidgetPickerDialog.EXTRA_WIDGETS";
   public static final String EXTRA_SELECTED_WIDGET = "WidgetPickerDialog.EXTRA_SELECTED_WIDGET";

   private ArrayList<ScheduleEntryInfo> widgets;
   private String currentWidgetId;
   private ScheduleEntryInfo selectedWidget;
   private WidgetAdapter adapter;

   public static WidgetPickerDialog newInstance(final String currentWidgetId, final ArrayList<ScheduleEntryInfo> widgets) {
      final WidgetPickerDialog widgetPickerDialog = new WidgetPickerDialog();
      final Bundle arguments = new Bundle();

      arguments.putString(EXTRA_CURRENT_WIDGET_ID, currentWidgetId);
      arguments.putParcelableArrayList(EXTRA_WIDGETS, widgets);
      widgetPickerDialog.setArguments(arguments);

      return  widgetPickerDialog;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.widgets = getArguments().getParcelableArrayList(EXTRA_WIDGETS);
      this.currentWidgetId = getArguments().getString(EXTRA_CURRENT_WIDGET_ID);
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // The adapter is kept in a field so onItemClick can move the check mark later.
      adapter = new WidgetAdapter(getActivity(), this.widgets, this.currentWidgetId);
      final View content = View.inflate(getActivity(), R.layout.dialog_listview, null);
      final ListView list = (ListView)content.findViewById(R.id.list_view);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);

      adapter.notifyDataSetChanged();

      return new AlertDialogBuilder(getActivity(), R.style.DialogDesign)
         .setTitle(getString(R.string.widget))
         .setPositiveButton(getString(R.string.done), (dialog, which) -> onConfirm(dialog, which))
         .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               dialog.dismiss();
            }
         })
         .setView(content)
         .create();
   }

   private void onConfirm(DialogInterface dialog, int which){
      final Intent data = new Intent();
      // selectedWidget is set only in onItemClick, so pressing Done without tapping a row sends
      // null even when a current id was given.
      data.putExtra(EXTRA_SELECTED_WIDGET, this.selectedWidget);
      deliverResult(data);
   }

   @Override
   public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
      // position indexes the same widgets list the adapter was built from.
      this.selectedWidget = this.widgets.get(position);
      this.currentWidgetId = this.selectedWidget.getWidgetId();

      // setCurrentId stores the id and calls notifyDataSetChanged, so every visible row redraws
      // and the check moves to the tapped row.
      adapter.setCurrentId(this.currentWidgetId);
   }

   private class WidgetAdapter extends UriCachingAdapter {

      private String currentId;

      WidgetAdapter(final Context context, final List<ScheduleEntryInfo> widgets, final String currentId) {
         super(context, widgets);
         this.currentId = currentId;
      }

      @Override
      public View getView(final int position, View view, final ViewGroup parent) {
         final WidgetViewHolder holder;

         // Rows are recycled. A new view is inflated and its child views cached in a holder tag
         // only when none is passed in; a reused view gets its holder from the tag, and the code
         // below resets all its fields.
         if(view == null) {
            view = getInflater().inflate(R.layout.item_widget, parent, false);
            holder = new WidgetViewHolder();

            holder.icon = (OverlayPixelatedDraweeView) view.findViewById(android.R.id.icon);
            holder.title = (FontCheckedTextView) view.findViewById(android.R.id.title);

            view.setTag(holder);
         }
         else {
            holder = (WidgetViewHolder) view.getTag() ;
         }

         final ScheduleEntryInfo widget = (ScheduleEntryInfo) getItem(position);
         holder.title.setText(widget.getTitle());

         // Ids are compared ignoring case, and a null current id checks no row.
         if(widget.getWidgetId().equalsIgnoreCase(this.currentId)){
            holder.title.setChecked(true);
         }
         else{
            // The explicit uncheck matters because a recycled row may still show the check from an
            // earlier item.
            holder.title.setChecked(false);
         }

         final String url = widget.getIconUrl();
         holder.icon.setControllerFromUri(parseUri(url), null);

         return view;
      }

      void setCurrentId(final String currentId) {
         this.currentId = currentId;
         notifyDataSetChanged();
      }

      //region INNER CLASSES
      private class WidgetViewHolder {
         OverlayPixelatedDraweeView icon;
         FontCheckedTextView title;

         WidgetViewHolder(){
         }
      }
      //endregion

   }
}
