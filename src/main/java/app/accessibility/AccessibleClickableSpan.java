/*
 * Lets a span in text act as a link: a click is forwarded as an accessibility action on a node,
 * and the span's id travels in the action's arguments.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleClickableSpan extends ClickableSpan {
    private final int action;
    private final AccessibilityNodeInfoCompat handler;
    private final int spanId;

    public AccessibleClickableSpan(int spanId, AccessibilityNodeInfoCompat handler, int action) {
        this.spanId = spanId;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void onClick(View widget) {
        Bundle bundle = new Bundle();
        // The id goes under this key so whatever handles the action can tell which span was
        // clicked.
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.handler.performAction(this.action, bundle);
    }
}
