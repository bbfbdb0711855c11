/*
 * Adapts View.OnClickListener to ClickHandler, so one handler can serve many views and tell them
 * apart by the sourceId fixed at construction.
 */
package callback;

import android.view.View;

/**
 * Click listener of a binding: forwards each click to the handler together with the source id it
 * was created with.
 */
public final class ClickListenerImpl implements View.OnClickListener {
    public interface ClickHandler {
        void onClick(int sourceId, View view);
    }

    private final ClickHandler handler;
    private final int sourceId;

    public ClickListenerImpl(ClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        handler.onClick(sourceId, view);
    }
}
