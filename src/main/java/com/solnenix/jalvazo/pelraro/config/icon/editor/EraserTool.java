/*
 * A tool that clears the touched pixel to transparent through the controller, handed out as one
 * lazily created shared instance.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

public final class EraserTool implements IconEditorTool {
    private static volatile EraserTool instance;

    /**
     * Double-checked locking on the volatile field creates at most one instance, even with
     * concurrent first calls.
     */
    static EraserTool getInstance() {
        if (instance == null) {
            synchronized (EraserTool.class) {
                if (instance == null) {
                    instance = new EraserTool();
                }
            }
        }
        return instance;
    }

    @Override
    public void applyTool(IconEditorController controller, int x, int y) {
        controller.erasePixel(x, y);
    }
}
