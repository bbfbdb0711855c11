/*
 * A tool that copies the touched pixel's color into the controller's draw color, handed out as one
 * lazily created shared instance.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

final class PickerTool implements IconEditorTool {
    private static volatile PickerTool instance;

    /**
     * Double-checked locking on the volatile field creates at most one instance, even with
     * concurrent first calls.
     */
    static PickerTool getInstance() {
        if (instance == null) {
            synchronized (PickerTool.class) {
                if (instance == null) {
                    instance = new PickerTool();
                }
            }
        }
        return instance;
    }

    @Override
    public void applyTool(IconEditorController controller, int x, int y) {
        controller.pickColorAt(x, y);
    }
}
