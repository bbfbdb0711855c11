/*
 * Base class for text listeners: the three TextWatcher callbacks are empty, and the constructor
 * stores the watched TextView for subclasses to read through getView.
 */
package text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * A {@link TextWatcher} whose callbacks do nothing; subclasses override only what they need.
 * It keeps the view it watches, so one watcher class can tell its fields apart.
 */
public abstract class TextWatcherAdapter implements TextWatcher {

    private final TextView view;

    protected TextWatcherAdapter(final TextView view) {
        this.view = view;
    }

    /**
     * final, so subclasses read the view but cannot replace it; it is set once, in the
     * constructor.
     */
    protected final TextView getView() {
        return view;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
