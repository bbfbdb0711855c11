/*
 * Shows a row of seven toggle buttons for picking one weekday, and after a selection exactly one
 * button is checked. init fills labels and day values from TimeUtils.getWeekDayNames in the map's
 * iteration order and marks weekend days with DateUtils.isWeekendDay. It then reads three colors
 * from styled attributes, inflates the layout and wires each button. Position i pairs
 * buttonIds[i], dayLabels[i] and dayValues[i]. Clicks and setSelectedDay both go through
 * selectButton to set check state and colors, but only clicks notify the listener.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import app.util.DateUtils;
import app.util.TimeUtils;
import res.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.solnenix.jalvazo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * button layout to select a day of the week. it holds 7 toggle buttons,
 * each labeled with the name of its day
 */
class WeekDaySelectionView extends LinearLayout implements View.OnClickListener {

    /**
     * dayIndex is the button position 0 to 6, and day is the dayValues entry at that position.
     */
    interface OnDaySelectedListener {

        void onDaySelected(int dayIndex, int day);

    }

    private Map dayNames;
    private List dayLabels;
    private List dayValues;
    private List highlightedValues;
    private List highlightedButtons;
    /**
     * Fixed at seven. init reads seven labels, so a map with fewer entries makes dayLabels.get
     * throw.
     */
    private ToggleButton[] dayButtons;
    private List buttonIds;
    private ToggleButton todayButton;
    private ToggleButton selectedButton;
    private int selectedIndex;
    private OnDaySelectedListener listener;
    private int selectedTextColor;
    private int todayTextColor;
    private int dayTextColor;

    /**
     * instantiates a weekday view for the activity
     */
    public WeekDaySelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dayNames = TimeUtils.getWeekDayNames();
        dayLabels = new ArrayList();
        dayValues = new ArrayList();
        highlightedValues = new ArrayList();
        highlightedButtons = new ArrayList();
        todayButton = null;
        selectedButton = null;
        dayButtons = new ToggleButton[7];
        // The order of these ids sets the button positions, with position 0 being btn_sunday.
        // onClick maps a view back to its position with indexOf.
        buttonIds = new ArrayList() {
            {
                add(R.id.btn_sunday);
                add(R.id.btn_monday);
                add(R.id.btn_tuesday);
                add(R.id.btn_wednesday);
                add(R.id.btn_thursday);
                add(R.id.btn_friday);
                add(R.id.btn_saturday);
            }
        };

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int index = 0;
        List dayIndexes = TimeUtils.getDayOrder();
        // The map's iteration order decides which label and day value each button gets.
        Iterator iterator = dayNames.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Integer dayIndex = null;
            dayLabels.add((String) entry.getValue());
            dayValues.add((Integer) entry.getKey());
            dayIndex = (Integer) entry.getKey();

            if (DateUtils.isWeekendDay(dayIndex)) {
                highlightedValues.add(dayIndex);
            }
        }

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.WeekDaySelectionView);
            if (typedArray != null) {
                // Index 0, 1 and 2 are the selected, today and weekend colors. The default -1 is
                // opaque white as an ARGB int.
                selectedTextColor = typedArray.getColor(0, -1);
                todayTextColor = typedArray.getColor(1, -1);
                dayTextColor = typedArray.getColor(2, -1);
                typedArray.recycle();
            }
        }

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        View.inflate(context, R.layout.view_week_day_selection, this);

        for (; index < dayButtons.length; index++) {
            int id = (Integer) buttonIds.get(index);
            dayButtons[index] = (ToggleButton) findViewById(id);

            String label = (String) dayLabels.get(index);
            dayButtons[index].setText(label);
            dayButtons[index].setOnClickListener(this);

            Integer calday = (Integer) dayValues.get(index);

            if (highlightedValues.contains(calday)) {
                // Only weekend buttons get dayTextColor here, so other buttons, today's included,
                // keep the layout's color until a selection.
                dayButtons[index].setTextColor(this.dayTextColor);
                highlightedButtons.add(dayButtons[index]);
            }

            // Today is matched against getDayOrder() at this position, not against dayValues.
            if (DateUtils.getTodayIndex() == (Integer) dayIndexes.get(index)) {
                // Today's button starts out checked, so it is the one shown checked before any
                // selection.
                dayButtons[index].setChecked(true);
                todayButton = dayButtons[index];
            }
        }
    }

    /**
     * checks the given button, unchecks the others and updates the text colors
     */
    private void selectButton(ToggleButton theButton) {
        // The selected color is applied only to today's button or a weekend button, and the other
        // buttons keep their color when chosen.
        if (theButton == todayButton || highlightedButtons.contains(theButton)) {
            theButton.setTextColor(selectedTextColor);
        }

        for (ToggleButton button : dayButtons) {
            if (button != null) {
                if (theButton != button) {
                    button.setChecked(false);
                }

                // A button that is both a weekend day and today ends with todayTextColor, because
                // that check runs afterwards.
                if (highlightedButtons.contains(button) && theButton != button) {
                    button.setTextColor(dayTextColor);
                }

                // For example, if today is position 2 and position 5 is chosen, button 2 is
                // unchecked and gets todayTextColor, while button 5 is checked.
                if (button == todayButton && theButton != button) {
                    button.setTextColor(todayTextColor);
                }
            }
        }

        theButton.setChecked(true);
    }

    /**
     * set the value of the day selected and checks its button to be selected
     */
    public void setSelectedDay(int selectedDayIndex) {
        this.selectedIndex = selectedDayIndex;
        // There is no range check, so an index outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException. The listener is not called here.
        selectedButton = dayButtons[selectedDayIndex];
        selectButton(selectedButton);
    }

    /**
     * set the listener of the weekdays and will be triggered when user clicks
     * any of the weekdays
     */
    public void setListener(OnDaySelectedListener dayListener) {
        listener = dayListener;
    }

    @Override
    public void onClick(View v) {
        Integer calValue = null;

        if (v instanceof ToggleButton) {
            // getId is boxed to Integer, so indexOf compares by value. A view whose id is not in
            // the list gives -1 and is ignored.
            int index = buttonIds.indexOf(v.getId());
            if (index != -1) {
                selectedButton = dayButtons[index];
                selectedIndex = index;
                calValue = (Integer) dayValues.get(index);
                selectButton(selectedButton);

                if (listener != null) {
                    // calValue comes from dayValues and can differ from the position passed as the
                    // first argument.
                    listener.onDaySelected(index, calValue.intValue());
                }
            }
        }
    }
}
