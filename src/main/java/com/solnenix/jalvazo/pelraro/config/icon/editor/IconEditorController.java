/*
 * Holds the state of an animated icon being edited: the ordered frames, the selected frame and its
 * index, the draw color and the active tool. Each change is broadcast to weakly held listeners.
 * Views pass touches to applyToolAt, which hands the controller to the active tool. The tool then
 * calls back into setPixel, erasePixel or pickColorAt. Adding a blank or duplicate frame inserts
 * it after the selection and stops at 50 frames, and removal always leaves at least one frame.
 * saveState and restoreState carry the whole state through a Parcelable, and restoring
 * re-announces everything to listeners.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import java.lang.ref.WeakReference;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class IconEditorController {

    /**
     * Weak references let listeners be collected without unregistering. Each notification prunes
     * cleared entries, and the linked set fixes the callback order to registration order.
     */
    private final Set<WeakReference<EditorListener>> listeners = new LinkedHashSet<>();
    private List<Frame> frames = new ArrayList<>(1);
    private int width;
    private int height;
    /**
     * -1 means no frame is selected. With that value the constructor's first blank frame is
     * inserted at index 0.
     */
    private int currentIndex = -1;
    private Frame currentFrame;
    private int drawColor = Color.WHITE;
    /**
     * Starts with the pencil, so touches draw until another tool is set.
     */
    private IconEditorTool tool = PencilTool.getInstance();

    /**
     * Width and height only size new blank frames; getWidth and getHeight read the current frame's
     * grid instead.
     */
    IconEditorController(int width, int height) {
        this.width = width;
        this.height = height;
        addBlankFrame();
    }

    static IconEditorController createDefault() {
        return new IconEditorController(8, 8);
    }

    /**
     * Inserts directly after the current frame and selects it. With currentIndex -1 the frame goes
     * to index 0, and after the last frame it is appended. Callers send the notifications
     * themselves.
     */
    private void insertFrame(Frame frame) {
        int i = currentIndex + 1;
        if (i >= frames.size()) {
            frames.add(frame);
        } else {
            frames.add(i, frame);
        }
        currentIndex = i;
        currentFrame = frame;
    }

    /**
     * Every notify method follows this pattern: it walks the listeners, removes entries whose
     * referent was collected, and calls one callback on each live listener.
     */
    private void notifyFrameChanged(int index, Frame frame) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onFrameChanged(index, frame);
            }
        }
    }

    private void notifyColorChanged(int color, boolean fromToolPicker) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onColorChanged(color, fromToolPicker);
            }
        }
    }

    private void notifyToolChanged(IconEditorTool tool) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onToolChanged(tool);
            }
        }
    }

    private void notifyFrameAdded(int position, Frame frame) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onFrameAdded(position, frame);
            }
        }
    }

    private void notifyFramesReplaced(List<Frame> frames) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onFramesReplaced(frames);
            }
        }
    }

    private void notifyFrameRemoved(int position) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onFrameRemoved(position);
            }
        }
    }

    private void notifyPixelChanged(int x, int y) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null) {
                iterator.remove();
            } else {
                editorListener.onPixelChanged(x, y);
            }
        }
    }

    /**
     * The snapshot holds the controller's live frames list itself. The tool is recorded by
     * canonical class name, which restoreState maps back to one of the three shared tools.
     */
    Parcelable saveState() {
        State s = new State();
        s.frames = frames;
        s.width = width;
        s.height = height;
        s.currentIndex = currentIndex;
        s.drawColor = drawColor;
        s.toolClass = (tool != null ? tool.getClass().getCanonicalName() : null);
        return s;
    }

    public void selectFrame(int index) {
        // An index past the end is clamped to the last frame.
        if (index >= frames.size()) {
            index = frames.size() - 1;
        }
        // Selecting the frame that is already current sends nothing. For example, FramePlayer
        // ticking over a one-frame icon computes index 0 each time and triggers no redraw.
        if (currentIndex != index) {
            currentFrame = frames.get(currentIndex = index);
            notifyFrameChanged(index, currentFrame);
        }
    }

    public void setDrawColor(int color, boolean fromToolPicker) {
        // The alpha byte is forced to opaque, so a picked transparent pixel (0) becomes opaque
        // black, 0xff000000.
        color |= 0xff000000;
        // Picker changes notify even when the color is unchanged. Other calls notify only on a
        // real change.
        if (fromToolPicker || drawColor != color) {
            drawColor = color;
            notifyColorChanged(color, fromToolPicker);
        }
    }

    public void setFrames(List<Frame> frames) {
        // The caller's entries are copied into the controller's own list, so later changes to the
        // caller's list do not reach the editor.
        this.frames.clear();
        if (frames != null) {
            this.frames.addAll(frames);
        }
        currentIndex = (frames == null || frames.isEmpty() ? -1 : 0);
        currentFrame = (frames == null || frames.isEmpty() ? null : frames.get(0));
        // The list replacement is announced before the selection.
        notifyFramesReplaced(this.frames);
        if (currentIndex != -1 && currentFrame != null) {
            notifyFrameChanged(currentIndex, currentFrame);
        } else {
            // A null or empty list falls back to one blank frame at index 0, which addBlankFrame
            // announces as added and then selected.
            addBlankFrame();
        }
    }

    public void setTool(IconEditorTool iconEditorTool) {
        if (tool != iconEditorTool) {
            tool = iconEditorTool;
            notifyToolChanged(iconEditorTool);
        }
    }

    public void addBlankFrame() {
        // Adding stops silently at 50 frames.
        if (frames.size() >= 50) {
            return;
        }
        // The grid is row-major: height rows of width ints, all 0, which is Color.TRANSPARENT.
        int[][] pixels = new int[height][width];
        insertFrame(new Frame(pixels));
        notifyFrameAdded(currentIndex, currentFrame);
        notifyFrameChanged(currentIndex, currentFrame);
    }

    public void addListener(EditorListener listener) {
        // WeakReference compares by identity, so registering the same listener twice adds two
        // entries; removeListener drops all of them.
        listeners.add(new WeakReference<>(listener));
    }

    void setPixel(int x, int y) {
        // Pixels are indexed [y][x]. Painting a pixel that already has the draw color does
        // nothing, so dragging back over drawn cells sends no redraws.
        if (currentFrame.getPixels()[y][x] != drawColor) {
            currentFrame.getPixels()[y][x] = drawColor;
            notifyPixelChanged(x, y);
        }
    }

    public void duplicateFrame() {
        if (frames.size() >= 50) {
            return;
        }
        // Add duplicate after current frame
        if (currentFrame == null) {
            addBlankFrame();
        } else {
            try {
                insertFrame(currentFrame.clone());
            } catch (CloneNotSupportedException e) {
                // The checked exception from clone is rethrown unchecked, so callers need no
                // handler.
                throw new RuntimeException(e);
            }
            notifyFrameAdded(currentIndex, currentFrame);
            notifyFrameChanged(currentIndex, currentFrame);
        }
    }

    void erasePixel(int x, int y) {
        if (currentFrame.getPixels()[y][x] != Color.TRANSPARENT) {
            currentFrame.getPixels()[y][x] = Color.TRANSPARENT;
            notifyPixelChanged(x, y);
        }
    }

    public int getHeight() {
        // Dimensions come from the current frame's grid, so they follow replaced or restored
        // frames; both getters need a current frame.
        return currentFrame.getPixels().length;
    }

    public int getWidth() {
        return currentFrame.getPixels()[0].length;
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getDrawColor() {
        return drawColor;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public void applyToolAt(int x, int y) {
        // With no tool set, touches do nothing.
        if (tool != null) {
            tool.applyTool(this, x, y);
        }
    }

    void pickColorAt(int x, int y) {
        // The picked color goes through setDrawColor, which makes it opaque and always notifies
        // because the change is flagged as coming from the picker.
        setDrawColor(currentFrame.getPixels()[y][x], true);
    }

    public void removeCurrentFrame() {
        // The last remaining frame is never removed.
        if (frames.size() <= 1) {
            return;
        }
        int i = currentIndex;
        // Example: with 3 frames and index 2 selected, index 2 is removed and 1 is selected. With
        // index 0 selected, the old frame 1 shifts down to 0 and becomes current.
        if (currentIndex >= frames.size() - 1) {
            --i;
        }

        int removedIndex = currentIndex;
        frames.remove(removedIndex);
        currentFrame = frames.get(i);
        currentIndex = i;

        // Removal is announced with the old index before the new selection.
        notifyFrameRemoved(removedIndex);
        notifyFrameChanged(i, currentFrame);
    }

    public void removeListener(EditorListener listener) {
        for (Iterator<WeakReference<EditorListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EditorListener editorListener = iterator.next().get();
            if (editorListener == null || editorListener == listener) {
                iterator.remove();
            }
        }
    }

    void restoreState(Parcelable parcelable) {
        // Anything other than a State produced by saveState is ignored.
        if (parcelable instanceof State) {
            State state = (State) parcelable;

            // The restored list replaces the field itself rather than being copied into the
            // existing list.
            frames = state.frames;
            width = state.width;
            height = state.height;
            int frameIndex = state.currentIndex;
            // An out-of-range saved index leaves the previous selection in place.
            if (frameIndex >= 0 && frameIndex < frames.size()) {
                currentIndex = frameIndex;
                currentFrame = frames.get(frameIndex);
            }
            drawColor = state.drawColor;
            if (state.toolClass != null) {
                // Only the three known tool classes are restored; an unknown name keeps the
                // current tool.
                if (state.toolClass.equals(PencilTool.class.getCanonicalName())) {
                    tool = PencilTool.getInstance();
                } else if (state.toolClass.equals(EraserTool.class.getCanonicalName())) {
                    tool = EraserTool.getInstance();
                } else if (state.toolClass.equals(PickerTool.class.getCanonicalName())) {
                    tool = PickerTool.getInstance();
                }
            }

            // Listeners are brought back in sync in this order: the frame list, then the
            // selection, then the color, then the tool.
            notifyFramesReplaced(frames);
            if (frameIndex >= 0 && frameIndex < frames.size() && currentFrame != null) {
                notifyFrameChanged(frameIndex, currentFrame);
            }
            notifyColorChanged(drawColor, false);
            if (tool != null) {
                notifyToolChanged(tool);
            }
        }
    }

    interface EditorListener {
        void onPixelChanged(int x, int y);

        void onFrameChanged(int index, Frame frame);

        void onColorChanged(int color, boolean fromToolPicker);

        void onFrameAdded(int position, Frame frame);

        void onFrameRemoved(int position);

        void onFramesReplaced(List<Frame> frames);

        void onToolChanged(IconEditorTool tool);
    }

    /**
     * A Parcelable snapshot of the controller that lets the editor be rebuilt from a saved parcel.
     */
    private static final class State implements Parcelable {
        List<Frame> frames;
        int width;
        int height;
        int currentIndex;
        int drawColor;
        String toolClass;

        @Override
        public String toString() {
            return "State{" +
                    "mFramesList=" + frames +
                    ", mFrameWidth=" + width +
                    ", mFrameHeight=" + height +
                    ", mCurrentFrameIndex=" + currentIndex +
                    ", mDrawColor=" + drawColor +
                    ", mIconEditorToolClass='" + toolClass + '\'' +
                    '}';
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in State(Parcel) field by field; frames
            // use Frame's own Parcelable form.
            dest.writeTypedList(frames);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(currentIndex);
            dest.writeInt(drawColor);
            dest.writeString(toolClass);
        }

        State() {
        }

        State(Parcel parcel) {
            frames = parcel.createTypedArrayList(Frame.CREATOR);
            width = parcel.readInt();
            height = parcel.readInt();
            currentIndex = parcel.readInt();
            drawColor = parcel.readInt();
            toolClass = parcel.readString();
        }
    }
}
