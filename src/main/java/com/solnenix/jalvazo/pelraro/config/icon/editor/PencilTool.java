/*
 * A tool that paints the touched pixel with the controller's draw color, handed out as one lazily
 * created shared instance.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

final class PencilTool implements IconEditorTool {
    private static volatile PencilTool instance;

    /**
     * Double-checked locking on the volatile field creates at most one instance, even with
     * concurrent first calls.
     */
    static PencilTool getInstance() {
        if (instance == null) {
            synchronized (PencilTool.class) {
                if (instance == null) {
                    instance = new PencilTool();
                }
            }
        }
        return instance;
    }

    @Override
    public void applyTool(IconEditorController controller, int x, int y) {
        controller.setPixel(x, y);
    }
}
