/*
 * Converts between the editor's list of frames and the IconContents form. That form has one pixel
 * grid per frame, plus a delay array with one entry per frame that stays empty for a single-frame
 * icon. A missing delay is read back as 100.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

abstract class IconContentsConverter {

    public static IconContents toContents(List<Frame> frames) {
        // An icon needs at least one frame, so an empty list is rejected instead of producing
        // empty contents.
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("Cannot create IconContents from empty frames list");
        }

        // When there is only one frame the delays array stays empty
        int[][][] icons = new int[frames.size()][][];
        int[] delays = new int[icons.length == 1 ? 0 : icons.length];

        for (int i = 0, length = icons.length; i < length; i++) {
            Frame frame = frames.get(i);
            icons[i] = frame.getPixels();
            // Testing the array length rather than the frame count makes a single-frame icon skip
            // delays entirely. Three frames give three delays.
            if (delays.length != 0) {
                delays[i] = frame.getDelay();
            }
        }

        IconContents contents = new IconContents();
        contents.setIcons(icons);
        contents.setDelays(delays);
        return contents;
    }

    public static List<Frame> toFrames(IconContents contents) {
        int[][][] icons = contents.getIcons();
        int[] delays = contents.getDelays();

        List<Frame> frames = new ArrayList<>(icons.length);
        for (int i = 0, size = icons.length; i < size; i++) {
            // handle case when there is no delay for the frame, e.g. only one frame in icon
            int delay = i < delays.length ? delays[i] : 100;
            frames.add(new Frame(ArrayUtils.deepCopy(icons[i]), delay));
        }
        return frames;
    }
}
