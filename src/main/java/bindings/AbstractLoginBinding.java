/*
 * Binds a login-form step and a LoginHandler to a view that holds an image.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFLoginModel;
import com.solnenix.jalvazo.ui.widget.SimpleDraweeView2;

import login.LoginHandler;

public abstract class AbstractLoginBinding extends ViewDataBinding {

    // views
    public final SimpleDraweeView2 image;
    // variables
    protected DFLoginModel.LoginFormModel step;
    protected LoginHandler viewModel;

    protected AbstractLoginBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final SimpleDraweeView2 image
            ) {
        super(bindingComponent, root, localFieldCount);
        this.image = image;
    }

    public abstract void setViewModel(LoginHandler ViewModel);
    public abstract void setStep(DFLoginModel.LoginFormModel Step);
}
