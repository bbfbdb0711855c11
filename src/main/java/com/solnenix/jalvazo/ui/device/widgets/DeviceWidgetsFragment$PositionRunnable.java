/*
 * Deferred action that, when run, puts the held EditableGridView into edit mode at the position
 * fixed at construction.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import androidx.annotation.NonNull;

import grid.EditableGridView;

class DeviceWidgetsFragment$PositionRunnable implements Runnable {

    final DeviceWidgetsFragment fragment;
    final EditableGridView grid;
    final int position;

    DeviceWidgetsFragment$PositionRunnable(@NonNull DeviceWidgetsFragment fragment, @NonNull EditableGridView grid, int position) {
        this.fragment = fragment;
        this.grid = grid;
        this.position = position;
    }

    @Override
    public void run() {
        // The position is captured when the runnable is built, not when it runs.
        grid.startEditMode(position);
    }
}
