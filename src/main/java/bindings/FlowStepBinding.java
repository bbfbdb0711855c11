/*
 * Binds an account-status step: its status text fills the title and its logout text fills the
 * subtitle, and the button sends clicks to the LoginHandler's onStepClicked. The setters and the
 * change events of the observed step (local field 0) set bits in dirtyFlags and request a rebind.
 * executeBindings takes all bits at once, clears them and updates only the views whose masks
 * match. The handler is not bound to any view; it is read only at click time.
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
import com.solnenix.jalvazo.ui.widget.PressFeedbackButton;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

public class FlowStepBinding extends AbstractFlowStepBinding implements ClickListenerImpl.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Null because every bound view is tagged, so none has to be found by id alone.
     */
    private static final SparseIntArray sViewsWithIds = null;

    // views
    private final LinearLayout container;
    private final FontTextView title;
    private final PressFeedbackButton button;
    private final FontTextView subtitle;
    private final View.OnClickListener clickListener;

    // Pending changes: 0x1 step, 0x2 view model, 0x4 title, 0x8 subtitle, 0x10 full rebind
    private long dirtyFlags = -1L;

    public FlowStepBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root) {
        // Four slots, one for each tagged view, at the indices the private constructor casts.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FlowStepBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // 1 is the number of observed local fields; the step is the only one.
        super(bindingComponent, root, 1
        );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.title = (FontTextView) bindings[1];
        this.title.setTag(null);
        this.button = (PressFeedbackButton) bindings[2];
        this.button.setTag(null);
        this.subtitle = (FontTextView) bindings[3];
        this.subtitle.setTag(null);
        setRootTag(root);
        // Source id 1 is passed back to onClick, which does not use it because the button is the
        // only source.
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
            // Overwrites rather than ORs: 0x10 is in every mask, so this single bit refreshes all
            // views.
            dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0 :
                return onStepChanged((DFLoginModel.AccountStatusModel) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 8 sets the title bit and fieldId 3 the subtitle bit; fieldId 0 sets the step bit,
     * which covers both. Any other id returns false, so no rebind is requested.
     */
    private boolean onStepChanged(DFLoginModel.AccountStatusModel Step, int fieldId) {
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
        return false;
    }

    @Override
    public void setViewModel(LoginHandler ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        // Bit 0x2 is in no executeBindings mask, because the handler is read only when the button
        // is clicked.
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setStep(DFLoginModel.AccountStatusModel Step) {
        // Points the local-field-0 observation at the new step, so its change events arrive in
        // onFieldChange.
        updateRegistration(0, Step);
        this.step = Step;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the bits under the lock, so bits set concurrently are kept for the
            // next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String titleSelf = null;
        DFLoginModel.AccountStatusModel step = this.step;
        String subtextSubtitle = null;

        // Example: after invalidateAll only 0x10 is set; 0x10 & 0x15 and 0x10 & 0x19 are both
        // nonzero, so both getters run, and the listener is attached too. A null step leaves both
        // strings null.
        if ((dirtyFlags & 0x1dL) != 0) {
                if ((dirtyFlags & 0x15L) != 0 && step != null) {
                    titleSelf = step.getStatusText();
                }
                if ((dirtyFlags & 0x19L) != 0 && step != null) {
                    subtextSubtitle = step.getLogoutText();
                }
        }
        if ((dirtyFlags & 0x15L) != 0) {
            BindingAdapters.setText(this.title, titleSelf);
        }
        // Attached only on a full pass; after construction this happens once, unless invalidateAll
        // is called again.
        if ((dirtyFlags & 0x10L) != 0) {
            this.button.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            BindingAdapters.setText(this.subtitle, subtextSubtitle);
        }
    }
    // callback impls
    @Override
    public final void onClick(int sourceId, android.view.View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        LoginHandler viewModel = this.viewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        // A click before setViewModel has been called does nothing.
        if (viewModelJavaLangObjectNull) {
            viewModel.onStepClicked();
        }
    }
}
