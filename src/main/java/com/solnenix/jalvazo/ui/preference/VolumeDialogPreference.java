/*
 * Shows a seek bar dialog whose value the hardware volume keys can also change, stepping within 0
 * to 100. While the dialog is shown it is its own key listener: onKey routes key-down and key-up
 * to handleKeyDown and handleKeyUp. Those methods handle mute themselves and pass the volume keys
 * to a KeyRepeatHandler built for those two codes. The handler's callback steps the value by one
 * per call, and each step updates the bar, asks the change listener and persists the result.
 * Closing the dialog resets the handler.
 */
package com.solnenix.jalvazo.ui.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.solnenix.jalvazo.ui.KeyRepeatHandler;

import app.icons.editor.SeekBarPreference;

/** Seek bar dialog with hardware volume key support. **/
public class VolumeDialogPreference extends SeekBarPreference implements DialogInterface.OnKeyListener {

    private final KeyRepeatHandler keyHandler;
    /**
     * The first press and each repeat both step the value by one in the key's direction, and both
     * report the key as handled, even for any other code.
     */
    private final KeyRepeatHandler.KeyRepeatCallback keyCallback = new KeyRepeatHandler.KeyRepeatCallback() {
        @Override
        public boolean shouldRepeat(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    decrementVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    incrementVolume();
                    break;
            }
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    decrementVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    incrementVolume();
                    break;
            }
            return true;
        }

        @Override
        public void onKeyUp(int keyCode, KeyEvent event) {
        }
    };

    public VolumeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyHandler = new KeyRepeatHandler(keyCallback, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
    }

    /**
     * Stops at 0: from 0 the computed -1 is rejected and nothing changes. The value persisted is
     * the seek bar's progress after the update, not the computed number.
     */
    private void decrementVolume() {
        int val = getValue()-1;
        if (val>=0) {
            updateValue(val, false);

            val = getSeekBar().getProgress();
            if (callChangeListener(val)) {
                persistInt(val);
            }
        }
    }

    private void incrementVolume() {
        int val = getValue()+1;

        // Upper bound of 100; at 100 a further step is ignored.
        if (val<=100) {
            updateValue(val,false);

            val = getSeekBar().getProgress();
            if (callChangeListener(val)) {
                persistInt(val);
            }
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Mute is consumed on key-down and acted on at key-up, so one press sets the volume once.
        if (keyCode==KeyEvent.KEYCODE_VOLUME_MUTE) {
            return true;
        }

        if(keyHandler.handleKeyDown(keyCode, event)) {
            return true;
        }
        return false;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_VOLUME_MUTE) { // mute
            // Mute jumps straight to 0, then persists it if the change listener accepts.
            int val = 0;
            updateValue(val, false);

            if (callChangeListener(val)) {
                persistInt(val);
            }
            return true;
        }
        if (keyHandler.handleKeyUp(keyCode, event)) {
            return true;
        }

        return false;
    }

    /**
     * Registers this object as the dialog's key listener each time the dialog is shown, so volume
     * keys reach handleKeyDown and handleKeyUp.
     */
    @Override
    protected void onDialogShow(DialogInterface dialog) {
        super.onDialogShow(dialog);
        ((Dialog)dialog).setOnKeyListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Resets the key handler whenever the dialog closes, whichever button closed it.
        keyHandler.reset();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        boolean result = false;

        // Actions other than down and up return false, leaving them to the dialog's normal
        // handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                result = handleKeyDown(keyCode, event);
                break;

            case KeyEvent.ACTION_UP:
                result = handleKeyUp(keyCode, event);
                break;
        }
        return result;
    }
}
