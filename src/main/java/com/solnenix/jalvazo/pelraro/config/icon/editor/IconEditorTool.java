/*
 * The strategy the controller invokes with one pixel coordinate per touch.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

interface IconEditorTool {
    void applyTool(IconEditorController controller, int x, int y);
}
