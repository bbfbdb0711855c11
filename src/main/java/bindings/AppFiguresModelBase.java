/*
 * Abstract data-binding class for the device authorization layout. It holds the root's
 * ViewAnimator and the step and viewModel variables, and concrete subclasses implement the two
 * setters that store them.
 */
package bindings;

import android.view.View;
import android.widget.ViewAnimator;

import androidx.databinding.ViewDataBinding;

import com.solnenix.jalvazo.pelraro.config.deviceflow.authorization.DFAuthorizationViewModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFTitleModel;

/**
 * Base for the device authorization binding. It exposes the animator and holds the step and view
 * model that the subclass setters fill in.
 */
public abstract class AppFiguresModelBase extends ViewDataBinding {
    // views
    public final ViewAnimator animator;

    // variables
    protected DFTitleModel step;
    protected DFAuthorizationViewModel viewModel;

    /**
     * localFieldCount is passed straight to ViewDataBinding, which uses it to size its tracking of
     * observed fields.
     */
    protected AppFiguresModelBase(final Object bindingComponent, final View root, final int localFieldCount,
                                  final ViewAnimator animator) {
        super(bindingComponent, root, localFieldCount);
        this.animator = animator;
    }

    public abstract void setStep(DFTitleModel Step);

    public abstract void setViewModel(DFAuthorizationViewModel ViewModel);
}
