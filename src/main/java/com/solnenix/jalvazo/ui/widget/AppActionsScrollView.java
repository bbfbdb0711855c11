/*
 * Shows a widget's actions as a horizontal row of icon-and-title items that scrolls when they do
 * not fit. setActions passes the widget and its key-to-action map to the inner ActionsLayout,
 * which may renumber some actions, sorts the entries and reuses or creates one ActionItemView per
 * entry. Each size change recomputes how many items fit at the minimum width and rebuilds. Item
 * clicks travel from ActionsLayout through internalListener to the outer listener set at that
 * moment, carrying the widget and the action key.
 */
package com.solnenix.jalvazo.ui.widget;

import app.util.ViewUtils;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppAction;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppActionsScrollView extends HorizontalScrollView {

    private ActionsLayout actionsLayout;

    private ActionClickListener actionClickListener;

    /**
     * Registered once on the inner layout in setup; because it reads actionClickListener at click
     * time, setOnActionClickListener can replace or clear the outer listener later without
     * touching ActionsLayout.
     */
    private final ActionClickListener internalListener = new ActionClickListener() {
        @Override
        public void onActionClick(DeviceAppWidget widget, String action) {
            if (actionClickListener != null) {
                actionClickListener.onActionClick(widget, action);
            }
        }
    };

    public AppActionsScrollView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        actionsLayout = new ActionsLayout(context);
        actionsLayout.setOnActionClickListener(internalListener);
        addView(actionsLayout);
    }

    /**
     * The layout keeps this map object itself, and normalizeIndexes may change the indexes of the
     * DeviceAppAction values inside it.
     */
    public void setActions(DeviceAppWidget widget, Map actions) {
        actionsLayout.setWidgetActions(widget, actions);
    }

    public void setOnActionClickListener(ActionClickListener onActionClickListener) {
        actionClickListener = onActionClickListener;
    }

    public static final class ActionsLayout extends LinearLayout {

        /**
         * Orders entries by DeviceAppAction.compareTo; a null value sorts after any non-null one,
         * and two nulls compare equal.
         */
        private final Comparator entryComparator = new Comparator<Map.Entry>() {
            @Override
            public int compare(Map.Entry lhs, Map.Entry rhs) {
                DeviceAppAction lAction = (DeviceAppAction) lhs.getValue();
                DeviceAppAction rAction = (DeviceAppAction) rhs.getValue();
                if (lAction == null || rAction == null) {
                    return lAction == null ? (rAction == null ? 0 : 1) : -1;
                }
                return lAction.compareTo(rAction);
            }
        };

        private AppActionsScrollView.ActionClickListener actionClickListener;

        private int minItemWidth;

        private Map actions;

        private DeviceAppWidget widget;

        private int visibleCount;

        /**
         * Set on the first size change; until then createItemParams always gives weighted params,
         * since visibleCount is not yet known.
         */
        private boolean laidOut;

        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // A click with no widget set throws rather than reporting a null widget; entries
                // with a null or empty key are ignored.
                if (widget == null) {
                    throw new IllegalStateException("mWidget cannot be null when action clicked");
                }
                Map.Entry entry = ((ActionItemView) v).getEntry();
                if (actionClickListener != null && entry != null
                        && !TextUtils.isEmpty((CharSequence) entry.getKey())) {
                    actionClickListener.onActionClick(widget, (String) entry.getKey());
                }
            }
        };

        public ActionsLayout(Context context) {
            super(context);
            readDimensions(context);
        }

        /**
         * Example: width 720 and minItemWidth 200 give 720/200 = 3.6, floored to 3. A width of 0
         * keeps the previous count.
         */
        private void updateVisibleCount(int width) {
            if (width != 0) {
                visibleCount = (int) Math.floor((double) width / minItemWidth);
            }
        }

        private LinearLayout.LayoutParams createItemParams() {
            // Wrap-content width (-2) with match-parent height (-1) is used only after layout when
            // there are more actions than fit, so the row scrolls; otherwise each item gets zero
            // width and weight 1 to share the row equally. Example: visibleCount 3 with 4 actions
            // wraps, with 3 actions each takes a third. actions.size() also counts entries that
            // rebuildItems later skips.
            if (actions.size() > visibleCount && laidOut) {
                return wrapParams();
            }
            return weightedParams();
        }

        private LinearLayout.LayoutParams wrapParams() {
            return new LinearLayout.LayoutParams(-2, -1);
        }

        private LinearLayout.LayoutParams weightedParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1f;
            return params;
        }

        // Countdown, stopwatch and radio actions that all come with index 0
        // get a fixed order.
        private void normalizeIndexes(DeviceAppWidget widget, Map actions) {
            if (actions != null) {
                DeviceAppAction indexStart;
                DeviceAppAction indexPause;
                DeviceAppAction indexReset;


                // widget must be non-null here; the switch matches package names with
                // String.equals and leaves the actions of any other package untouched.
                switch (widget.getPackageName()) {
                    case "com.jalvazo.countdown":
                    case "com.jalvazo.stopwatch":

                        // The countdown key is used when present, otherwise the stopwatch key, so
                        // one case serves both packages; each of the three actions must be present
                        // under one of the two keys.
                        indexStart = actions.get("countdown.start") != null
                                ? (DeviceAppAction) actions.get("countdown.start")
                                : (DeviceAppAction) actions.get("stopwatch.start");
                        indexReset = actions.get("countdown.reset") != null
                                ? (DeviceAppAction) actions.get("countdown.reset")
                                : (DeviceAppAction) actions.get("stopwatch.reset");
                        indexPause = actions.get("countdown.pause") != null
                                ? (DeviceAppAction) actions.get("countdown.pause")
                                : (DeviceAppAction) actions.get("stopwatch.pause");

                        // The three are renumbered only when all of them report index 0; any other
                        // combination keeps the indexes as sent.
                        if (indexStart.getIndex() == 0 && indexReset.getIndex() == 0
                                && indexPause.getIndex() == 0) {
                            indexStart.setIndex(0);
                            indexReset.setIndex(1);
                            indexPause.setIndex(2);
                        }
                        break;
                    case "com.jalvazo.radio":
                        indexStart = (DeviceAppAction) actions
                                .get("radio.play");
                        indexReset = (DeviceAppAction) actions
                                .get("radio.stop");
                        indexPause = (DeviceAppAction) actions
                                .get("radio.next");

                        if (indexStart.getIndex() == 0 && indexReset.getIndex() == 0
                                && indexPause.getIndex() == 0) {
                            indexStart.setIndex(0);
                            indexReset.setIndex(1);
                            indexPause.setIndex(2);
                        }
                        break;
                }
            }
        }

        private void readDimensions(Context context) {
            setMinimumHeight((int) context.getResources()
                    .getDimension(R.dimen.lm_widgets_app_actions_min_height));
            minItemWidth = (int) context.getResources()
                    .getDimension(R.dimen.lm_widgets_app_actions_min_item_width);
        }

        /**
         * Called from setWidgetActions and after each size change. It does nothing without a
         * widget and removes every item for a null or empty map.
         */
        private void rebuildItems() {
            if (widget == null) {
                return;
            }
            if (actions == null || actions.isEmpty()) {
                removeAllViews();
                return;
            }
            // i counts the entries shown, not including skipped entries. Children at or
            // past the final i are removed below.
            int i = 0;
            Context context = getContext();
            Set actionsSet = actions.entrySet();
            List sortedActionsSet = new ArrayList(actionsSet);
            Collections.sort(sortedActionsSet, entryComparator);
            for (Map.Entry entry : (List<Map.Entry>) sortedActionsSet) {
                if (TextUtils.isEmpty((CharSequence) entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                // Reuses the child already at this position; getChildAt returns null past the end,
                // which leads to a new item.
                ActionItemView item = (ActionItemView) getChildAt(i);
                if (item == null) {
                    item = new ActionItemView(context);
                }
                item.setEntry(entry);
                item.setOnClickListener(itemClickListener);
                item.setMinimumWidth(minItemWidth);
                // Layout params are chosen only for newly added items; a reused child keeps the
                // params it was first added with, even after visibleCount changes.
                if (item.getParent() == null) {
                    addView(item, createItemParams());
                }
                i++;
            }
            // Works from the last child down, so removing one does not shift the positions of the
            // children still to be removed.
            for (int k = getChildCount() - 1; k >= i; k--) {
                removeView(getChildAt(k));
            }
        }

        public void setWidgetActions(DeviceAppWidget widget, Map actions) {
            this.widget = widget;
            // Objects.equal compares maps by content, so an equal map, or the same map object
            // passed again after being changed, skips normalizing and rebuilding; the widget is
            // replaced either way.
            if (!Objects.equal(this.actions, actions)) {
                normalizeIndexes(widget, actions);
                this.actions = actions;
                rebuildItems();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            updateVisibleCount(w);
            laidOut = true;
            rebuildItems();
        }

        public void setOnActionClickListener(AppActionsScrollView.ActionClickListener listener) {
            actionClickListener = listener;
        }

        private static final class ActionItemView extends ViewAnimator {

            private ViewAnimator iconAnimator;

            private SimpleDraweeView2 iconView;

            private TextView titleView;

            private Map.Entry entry;

            public ActionItemView(Context context) {
                super(context);
                initViews(context);
            }

            private void initViews(Context context) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The cell layout is inflated into this view, so it becomes this item's child; the
                // inner ViewAnimator is then found by id.
                iconAnimator = (ViewAnimator) inflater
                        .inflate(R.layout.lm_cell_widgets_app_action, this)
                        .findViewById(R.id.lm_vga_content);
                titleView = (TextView) findViewById(android.R.id.title);
                iconView = (SimpleDraweeView2) findViewById(android.R.id.button1);
                // bindEntry later checks getDrawingCache() for null right after requesting an
                // image.
                iconView.setDrawingCacheEnabled(true);
                iconView.buildDrawingCache(true);
                iconView.setExternalListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                        // The listener is raw, so imageInfo arrives as Object and is cast back for
                        // the superclass call. This item then shows child 0 when the drawee has a
                        // top-level drawable and child 1 when it has none.
                        super.onFinalImageSet(id, (ImageInfo) imageInfo, anim);
                        ViewUtils.setDisplayedChildIfChanged(ActionItemView.this,
                                iconView.getTopLevelDrawable() != null ? 0 : 1);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        // A failed load switches the inner iconAnimator, not this item, to child
                        // 1.
                        ViewUtils.setDisplayedChildIfChanged(iconAnimator, 1);
                    }
                });
            }

            private Uri parseUri(String text) {
                if (TextUtils.isEmpty(text)) {
                    return null;
                }
                return Uri.parse(text);
            }

            /**
             * A missing entry or null action clears the title, the description and the image
             * request. Otherwise the item first switches to child 1 and then requests the icon; a
             * null or empty icon string requests a null URI.
             */
            private void bindEntry() {
                if (entry == null || entry.getValue() == null) {
                    titleView.setText(null);
                    iconView.setContentDescription(null);
                    iconView.setControllerFromUri(null, null);
                    return;
                }
                DeviceAppAction action = (DeviceAppAction) entry.getValue();
                titleView.setText(action.getTitle());
                iconView.setContentDescription(action.getTitle());
                String iconUri = action.getIcon();
                ViewUtils.setDisplayedChildIfChanged(this, 1);
                iconView.setControllerFromUri(parseUri(iconUri), null);
                if (iconView.getDrawingCache() != null) {
                    ViewUtils.setDisplayedChildIfChanged(iconAnimator, 0);
                }
            }

            public Map.Entry getEntry() {
                return entry;
            }

            public void setEntry(Map.Entry entry) {
                // Map.Entry equality compares key and value, so setting an entry with the same key
                // and an equal action does not rebind.
                if (!Objects.equal(this.entry, entry)) {
                    this.entry = entry;
                    bindEntry();
                }
            }
        }
    }

    public interface ActionClickListener {
        /**
         * When sent from ActionsLayout, action is the clicked entry's map key and is never null or
         * empty.
         */
        void onActionClick(DeviceAppWidget widget, String action);
    }
}
