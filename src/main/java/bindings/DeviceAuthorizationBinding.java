/*
 * Binds a device-authorization screen: a title model fills a title and a subtitle, and a button
 * click passes the subtitle to the view model's copyAuthUrl. Setters and the observed step's
 * change events record what changed as bits in dirtyFlags and request a rebind. executeBindings
 * later takes and clears those bits in one step and refreshes only the views whose masks they hit.
 * The step is watched as local field 0, while the view model is only read when the button is
 * clicked.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import androidx.databinding.ViewDataBinding;

import adapters.BindingAdapters;
import callback.ClickListenerImpl;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.deviceflow.authorization.DFAuthorizationViewModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFTitleModel;
import com.solnenix.jalvazo.ui.widget.PressFeedbackButton;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

public class DeviceAuthorizationBinding extends AppFiguresModelBase implements ClickListenerImpl.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // icon_container has no binding tag, so it is found by id and placed at slot 4 of the
        // mapped array, after the four tagged views.
        sViewsWithIds.put(R.id.icon_container, 4);
    }

    // views
    private final LinearLayout container;
    private final FontTextView title;
    private final FontTextView subtitle;
    private final PressFeedbackButton button;
    private final View.OnClickListener clickListener;

    // Pending changes: 0x1 step, 0x2 view model, 0x4 step title, 0x8 step subtitle, 0x10 full rebind
    private long dirtyFlags = -1L;

    public DeviceAuthorizationBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root) {
        // mapBindings fills a five-slot array: slots 0 to 3 hold the tagged views and slot 4 holds
        // the id-mapped animator.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private DeviceAuthorizationBinding(final androidx.databinding.DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // 1 is the number of observed local fields; the step is the only one.
        super(bindingComponent, root, 1
                , (ViewAnimator) bindings[4]
        );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.title = (FontTextView) bindings[1];
        this.title.setTag(null);
        this.subtitle = (FontTextView) bindings[2];
        this.subtitle.setTag(null);
        this.button = (PressFeedbackButton) bindings[3];
        this.button.setTag(null);
        setRootTag(root);
        // Source id 1 comes back in onClick, which ignores it because the button is the only click
        // source.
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
            // Assigned rather than OR-ed: the full-rebind bit is in every mask, so it alone
            // refreshes all views, and any finer bits it replaces are not needed.
            dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0 :
                return onStepChanged((DFTitleModel) object, fieldId);
        }
        return false;
    }
    /**
     * Maps the step's change ids to dirty bits. fieldId 0 sets the same bit as a new step, which
     * refreshes both texts; any other id returns false, so no rebind is requested.
     */
    private boolean onStepChanged(DFTitleModel Step, int fieldId) {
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
        else if (fieldId == 2) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setStep(DFTitleModel Step) {
        // Moves the local-field-0 observation to the new step, so its later property changes reach
        // onFieldChange.
        updateRegistration(0, Step);
        this.step = Step;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setViewModel(DFAuthorizationViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 is in none of executeBindings' masks; the view model is used only in
            // onClick, which reads the field at click time.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the bits under the lock means bits set by a concurrent setter
            // stay behind for the next pass and are not lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String titleSelf = null;
        String subtextSubtitle = null;
        DFTitleModel step = this.step;

        // 0x1d combines the step, title, subtitle and full-rebind bits. Example: setStep sets 0x1,
        // and both 0x1 & 0x15 and 0x1 & 0x19 are nonzero, so both texts are read again; a change
        // event with id 8 sets only 0x4 and refreshes just the title.
        if ((dirtyFlags & 0x1dL) != 0) {
                if ((dirtyFlags & 0x15L) != 0 && step != null) {
                    titleSelf = step.getTitle();
                }
                if ((dirtyFlags & 0x19L) != 0 && step != null) {
                    subtextSubtitle = step.getSubtitle();
                }
        }
        // Runs only on a full pass, because visibility and the listener do not depend on the step.
        if ((dirtyFlags & 0x10L) != 0) {
            AppFiguresAuthPreference.setVisible(this.title, true);
            AppFiguresAuthPreference.setVisible(this.subtitle, true);

            this.button.setOnClickListener(clickListener);
        }
        // With a null step, titleSelf stays null and is still passed to setText.
        if ((dirtyFlags & 0x15L) != 0) {
            BindingAdapters.setText(this.title, titleSelf);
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
        // step != null
        boolean stepJavaLangObjectNull = false;
        // Both are read into locals once; if either is null, a click before both setters have run
        // does nothing.
        DFAuthorizationViewModel viewModel = this.viewModel;
        DFTitleModel step = this.step;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            stepJavaLangObjectNull = (step) != (null);
            if (stepJavaLangObjectNull) {
                viewModel.copyAuthUrl(step.getSubtitle());
            }
        }
    }
}
