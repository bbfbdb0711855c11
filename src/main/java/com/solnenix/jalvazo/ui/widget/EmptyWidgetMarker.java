/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solnenix.jalvazo.ui.widget;

public abstract class EmptyWidgetMarker {
}
