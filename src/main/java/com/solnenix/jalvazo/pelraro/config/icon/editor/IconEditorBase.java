package com.solnenix.jalvazo.pelraro.config.icon.editor;

/**
 * Empty abstract base; it declares no members.
 */
public abstract class IconEditorBase {
}
