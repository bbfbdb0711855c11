/*
 * Binds an account-status step and a LoginHandler to a view. FlowStepBinding implements both
 * setters: each stores its value, marks it dirty and requests a rebind, and it reads both later
 * when binding views and handling clicks.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFLoginModel;

import login.LoginHandler;

public abstract class AbstractFlowStepBinding extends ViewDataBinding {

    // variables
    protected DFLoginModel.AccountStatusModel step;
    protected LoginHandler viewModel;

    protected AbstractFlowStepBinding(final Object bindingComponent, final View root, final int localFieldCount
            ) {
        super(bindingComponent, root, localFieldCount);
    }

    public abstract void setViewModel(LoginHandler ViewModel);
    public abstract void setStep(DFLoginModel.AccountStatusModel Step);
}
