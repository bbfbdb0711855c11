/*
 * Binds a login-form step to a card: its title and description fill two text views, its
 * login-button value is loaded as the image URL, and tapping the image calls the LoginHandler's
 * onLoginClicked. The step is watched as local field 0. Its change events and the setters set bits
 * in dirtyFlags, and executeBindings takes and clears them together, then updates only the views
 * whose masks match. The full-rebind bit here is 0x20, because the image adds a fourth step-driven
 * bit.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import adapters.BindingAdapters;
import callback.ClickListenerImpl;
import login.LoginHandler;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFLoginModel;
import com.solnenix.jalvazo.ui.widget.SimpleDraweeView2;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

public class LoginBinding extends AbstractLoginBinding implements ClickListenerImpl.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Null because every bound view is tagged.
     */
    private static final SparseIntArray sViewsWithIds = null;

    // views
    private final LinearLayout container;
    private final FontTextView title;
    private final FontTextView subtitle;
    private final View.OnClickListener clickListener;

    // Pending changes: 0x1 step, 0x2 view model, 0x4 title, 0x8 subtitle, 0x10 image URL, 0x20 full rebind
    private long dirtyFlags = -1L;

    public LoginBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root) {
        // Four slots: the container, title and subtitle at 0 to 2, and the image at 3, which the
        // base constructor stores in its public field.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private LoginBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        super(bindingComponent, root, 1
                , (SimpleDraweeView2) bindings[3]
        );
        // image is set by the super call, so it can be used only after that call.
        this.image.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.title = (FontTextView) bindings[1];
        this.title.setTag(null);
        this.subtitle = (FontTextView) bindings[2];
        this.subtitle.setTag(null);
        setRootTag(root);
        // Source id 1 is ignored in onClick; this listener goes on the image, not on a button.
        this.clickListener = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the bits: 0x20 is in every mask, so all views refresh.
            dirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0 :
                return onStepChanged((DFLoginModel.LoginFormModel) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 8 sets the title bit, 3 the description bit and 1 the image bit (0x10). Only the
     * image mask 0x31 contains 0x10, so an image change leaves both texts alone. fieldId 0 sets
     * 0x1, which refreshes all three views.
     */
    private boolean onStepChanged(DFLoginModel.LoginFormModel Step, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(LoginHandler ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        // Bit 0x2 is in no mask; onLoginClicked reads the handler field when the image is clicked.
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setStep(DFLoginModel.LoginFormModel Step) {
        // Moves the local-field-0 observation to the new step, so its change events reach
        // onFieldChange.
        updateRegistration(0, Step);
        this.step = Step;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the bits under the lock keeps bits set meanwhile for the next
            // pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        DFLoginModel.LoginFormModel step = this.step;
        String imageUrlSelf = null;
        String titleSelf = null;
        String subtitleSelf = null;

        // 0x3d is every bit except 0x2. Example: setStep sets 0x1, which is in 0x31, 0x25 and
        // 0x29, so all three getters run; fieldId 8 sets 0x4, which only 0x25 matches, so only the
        // title is read again.
        if ((dirtyFlags & 0x3dL) != 0) {
                if ((dirtyFlags & 0x31L) != 0 && step != null) {
                    imageUrlSelf = step.getLoginButton();
                }
                if ((dirtyFlags & 0x25L) != 0 && step != null) {
                    titleSelf = step.getTitle();
                }
                if ((dirtyFlags & 0x29L) != 0 && step != null) {
                    subtitleSelf = step.getDescription();
                }
        }
        // Listener and visibility do not depend on the step, so they are set only on a full pass.
        if ((dirtyFlags & 0x20L) != 0) {
            this.image.setOnClickListener(clickListener);
            AppFiguresAuthPreference.setVisible(this.title, true);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            // A null step still passes a null URL here.
            AppFiguresAuthPreference.setImageUrl(this.image, imageUrlSelf);
        }
        if ((dirtyFlags & 0x25L) != 0) {
            BindingAdapters.setText(this.title, titleSelf);
        }
        if ((dirtyFlags & 0x29L) != 0) {
            BindingAdapters.setText(this.subtitle, subtitleSelf);
        }
    }
    // callback impls
    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        LoginHandler viewModel = this.viewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        // A tap before setViewModel has been called does nothing.
        if (viewModelJavaLangObjectNull) {
            viewModel.onLoginClicked();
        }
    }
}
