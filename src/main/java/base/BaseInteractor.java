/*
 * Base class that holds the Context an interactor was built with; subclasses can read it but not
 * replace it.
 */
package base;

import android.content.Context;

/**
 * Base for interactors: keeps the Context they were created with for their requests.
 */
public abstract class BaseInteractor {

    private final Context context;

    protected BaseInteractor(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }
}
