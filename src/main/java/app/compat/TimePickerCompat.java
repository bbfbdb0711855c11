/*
 * Reads and sets the hour and minute of a TimePicker through one of two implementations, picked
 * once from the running SDK level when the class initializes. Each public method forwards to the
 * shared IMPL. Level 23 and above uses getHour, setHour, getMinute and setMinute; earlier levels
 * use the getCurrent and setCurrent forms.
 */
package app.compat;

import android.os.Build;
import android.widget.TimePicker;

public abstract class TimePickerCompat {

    public static void setMinute(final TimePicker picker, final int minute) {
        IMPL.setMinute(picker, minute);
    }

    public static int getMinute(final TimePicker picker) {
        return IMPL.getMinute(picker);
    }

    public static void setHour(final TimePicker picker, final int hour) {
        IMPL.setHour(picker, hour);
    }

    public static int getHour(final TimePicker picker) {
        return IMPL.getHour(picker);
    }

    /**
     * Assigned only in the static block below, so it is set before any public method can run.
     */
    private static TimePickerImpl IMPL;

    static {
        // Example: on SDK 22 this check fails, and every call goes to TimePickerImplBase.
        if (Build.VERSION.SDK_INT >= 23) {
            IMPL = new TimePickerImplApi23();
        } else {
            IMPL = new TimePickerImplBase();
        }
    }

    private static final class TimePickerImplApi23 implements TimePickerImpl {
        @Override
        public void setMinute(TimePicker picker, int minute) {
            picker.setMinute(minute);
        }

        @Override
        public int getMinute(TimePicker picker) {
            return picker.getMinute();
        }

        @Override
        public void setHour(TimePicker picker, int hour) {
            picker.setHour(hour);
        }

        @Override
        public int getHour(TimePicker picker) {
            return picker.getHour();
        }
    }

    private static final class TimePickerImplBase implements TimePickerImpl {
        @Override
        public void setMinute(TimePicker picker, int minute) {
            picker.setCurrentMinute(minute);
        }

        @Override
        public int getMinute(TimePicker picker) {
            // getCurrentMinute returns an Integer, which is unboxed here to the int result.
            return picker.getCurrentMinute();
        }

        @Override
        public void setHour(TimePicker picker, int hour) {
            picker.setCurrentHour(hour);
        }

        @Override
        public int getHour(TimePicker picker) {
            return picker.getCurrentHour();
        }
    }

    private interface TimePickerImpl {
        void setMinute(TimePicker picker, int minute);
        int getMinute(TimePicker picker);

        void setHour(TimePicker picker, int hour);
        int getHour(TimePicker picker);
    }
}
