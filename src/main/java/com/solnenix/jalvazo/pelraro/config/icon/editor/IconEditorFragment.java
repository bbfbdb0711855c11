/*
 * Hosts a pixel icon editor with a drawing canvas, tool buttons, a colour picker, a strip of
 * animation frames in a sliding panel, a per-frame duration slider, a playback preview and saving.
 * A single IconEditorController holds the frames and the current tool and colour; the fragment
 * registers an EditorListener on it and forwards each event to the frame adapter and the widgets,
 * while user input goes back to the controller. The fragment must be hosted by IconEditorActivity
 * and given an account argument. When saving, the frames are converted to IconContents: unchanged
 * contents refetch the existing image and go straight to the activity, while changed contents go
 * through PublishIconDialog, whose callback reports the result.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import image.ImageFetcher;

import locale.LocaleProvider;

import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.scurab.android.colorpicker.GradientView;
import com.solnenix.gallerycompat.AdapterViewCompat;
import com.solnenix.gallerycompat.GalleryCompat2;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconUtils;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.ui.widget.CircularRevealAnimators;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IconEditorFragment extends BaseFragment {

    private static final String TAG = "IconEditorFragment";

    /**
     * Argument key for the AccountVO that onCreate requires; a missing value makes onCreate throw.
     */
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";

    /**
     * Bundle key for the controller state written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String STATE_EDITOR_CONTROLLER = "STATE_EDITOR_CONTROLLER";

    /**
     * Frame delay units per seek bar step; setBarProgress divides by it and getDurationFromBar
     * multiplies by 100, so a delay of 350 shows as progress 3 and is written back as 300 once the
     * user moves the bar.
     */
    private static final int FRAME_DURATION_STEP = 100;

    /**
     * The one controller shared by the canvas, the frame adapter and the preview player; it is
     * created at field initialisation so the constructor can register mControllerListener before
     * any view exists.
     */
    private final IconEditorController        mEditorController    = IconEditorController.createDefault();
    /**
     * Plays the controller's frames as a preview; enterPlaybackMode starts it and exitPlaybackMode
     * stops it.
     */
    private final FramePlayer                 mPreviewController   = new FramePlayer(mEditorController);
    /**
     * Receives the outcome of PublishIconDialog; only onPublished acts, and the start and cancel
     * events are ignored.
     */
    private final PublishIconDialog.ResultCallback mSaveListener = new PublishIconDialog.ResultCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onPublished(RequestResult2 aResult) {
            // A 403 response that still carries an error payload is handled like a save: the
            // payload is cast to Base64IconInfo and passed on with the saved toast, instead of
            // showing an error.
            if (aResult.exception instanceof HttpResponseException && ((HttpResponseException) aResult.exception).getStatusCode()
                    == HttpStatusCodes.STATUS_CODE_FORBIDDEN && aResult.errorPayload != null) {
                onIconSavedWithToast((Base64IconInfo) aResult.errorPayload);
                return;
            }

            // Any other exception shows a generic or no-connection toast; success hands the
            // returned icon to the activity without a toast.
            if (aResult.exception != null) {
                showLoadError();
            } else {
                finishWithIcon((Base64IconInfo) aResult.result);
            }
        }

        @Override
        public void onCancelled() {
        }
    };
    /**
     * Reacts only to the final panel states: collapsing stops playback, and expanding reloads or
     * animates the frame strip and shows child 1 of the panel animator.
     */
    private final SlidingUpPanelLayout.PanelSlideListener mPanelListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelStateChanged(View aPanel, SlidingUpPanelLayout.PanelState aPrevious, SlidingUpPanelLayout.PanelState aNew) {
            if (aNew == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                exitPlaybackMode();
            } else if (aNew == SlidingUpPanelLayout.PanelState.EXPANDED) {
                refreshFrames();
                ViewUtils.setDisplayedChildIfChanged(mPanelAnimator, 1);
            }
        }
    };
    /**
     * Registered on the frame adapter and also called directly by
     * FrameAdapter.onAnimationsFinished; each call passes a copy of the adapter's items to
     * onFramesLoaded, which opens or closes the panel by frame count.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            onFramesLoaded(mFrameAdapter.copyItems());
        }
    };
    /**
     * Commits a new delay only when the user releases the thumb, not on each progress step.
     */
    private final SeekBar.OnSeekBarChangeListener mDurationListener = new SeekBar.OnSeekBarChangeListener() {
        // Progress at touch start, compared on release so that the analytics event is sent only
        // when the value changed.
        private int mStartProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mStartProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final Frame f = mEditorController.getCurrentFrame();
            if (f != null) {
                // The delay is written to the current frame even when the progress did not change;
                // progress 5 becomes a delay of 500.
                final int duration = getDurationFromBar(seekBar);
                f.setDelay(duration);

                if (mStartProgress != seekBar.getProgress()) {
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        AnalyticsUtils.sendEventFull(AnalyticsUtils.getTracker(activity),
                                "Icon Editor", "Animation Frame Duration Change",
                                null, (long) duration);
                    }
                }
            }
        }
    };
    /**
     * Moves the controller to the frame the user picked in the gallery.
     */
    private final GalleryCompat2.OnItemSelectedListener mSelectListener = new GalleryCompat2.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(GalleryCompat2 aGallery, boolean aByUser) {

        }

        @Override
        public void onItemSelected(GalleryCompat2 aGallery, View aView, int aIndex, long aId, boolean aByUser) {
            // Programmatic selections, selections while the gallery is disabled (playback, panel
            // opening, animations) and selections during adapter animations are ignored, so the
            // adapter's own setSelection calls do not feed back into the controller.
            if (!aByUser || !aGallery.isEnabled() || mFrameAdapter.isAnimating()) {
                return;
            }

            mEditorController.selectFrame(aIndex);
        }
    };
    /**
     * Bridges controller events to the views; the adapter and seek bar checks cover events fired
     * while onViewCreated has not yet assigned them.
     */
    private final IconEditorController.EditorListener mControllerListener = new IconEditorController.EditorListener() {
        @Override
        public void onPixelChanged(int aPixel, int aColor) {
            // A pixel edit redraws the frame thumbnails and then marks the host activity as having
            // unsaved changes.
            if (mFrameAdapter != null) {
                mFrameAdapter.notifyDataSetChanged();
            }
            onEditorChanged();
        }

        @Override
        public void onFramesReplaced(List aFrames) {
            // The controller swapped its whole frame list, so the adapter takes the new list and
            // assigns ids to unseen frames.
            if (mFrameAdapter != null) {
                mFrameAdapter.setItems(aFrames);
            }
        }

        @Override
        public void onFrameChanged(int aFramePosition, Frame aFrame) {
            if (mFrameAdapter != null) {
                // FrameAdapter.selectPosition ignores the call while animating or when the
                // position is out of range.
                mFrameAdapter.selectPosition(aFramePosition);
            }

            if (mDurationBar != null) {
                // The slider follows the newly current frame's delay.
                setBarProgress(mDurationBar, aFrame.getDelay());
            }
        }

        @Override
        public void onColorChanged(int aNewColor, boolean aToolChanged) {
            // The swatch on the colour button always follows the draw colour; when the change came
            // with the tool flag, for example from the colour dialog through selectColor, the
            // pencil becomes the active tool.
            updateColorButton(aNewColor);
            if (aToolChanged) {
                mEditorController.setTool(PencilTool.getInstance());
            }
        }

        @Override
        public void onFrameAdded(int aInsertIndex, Frame aFrame) {
            if (mFrameAdapter != null) {
                // The adapter still showing one frame means this is the first extra frame: the
                // panel is opened, and its EXPANDED state later calls refreshFrames to animate the
                // new frame in; otherwise the insert is animated at once.
                if (mFrameAdapter.getCount() == 1) {
                    expandPanelForFrames();
                } else {
                    mFrameAdapter.animateInsert(aInsertIndex, aFrame);
                }
            }
        }

        @Override
        public void onFrameRemoved(int aRemoveIndex) {
            if (mFrameAdapter != null) {
                // animateRemove does nothing while another adapter animation runs.
                mFrameAdapter.animateRemove(aRemoveIndex);
            }
        }

        @Override
        public void onToolChanged(IconEditorTool aTool) {
            // Exactly one of the three buttons is activated to match the tool class; any other
            // tool type leaves the buttons as they are.
            if (aTool instanceof PencilTool) {
                mPencilButton.setActivated(true);
                mEraserButton.setActivated(false);
                mPipetteButton.setActivated(false);
            } else if (aTool instanceof EraserTool) {
                mPencilButton.setActivated(false);
                mEraserButton.setActivated(true);
                mPipetteButton.setActivated(false);
            } else if (aTool instanceof PickerTool) {
                mPencilButton.setActivated(false);
                mEraserButton.setActivated(false);
                mPipetteButton.setActivated(true);
            }
        }
    };
    /**
     * Starts or stops the preview from the play toggle; enter and exit playback call setChecked
     * with the state already set, which CompoundButton treats as no change, so the listener is not
     * run again.
     */
    private final CompoundButton.OnCheckedChangeListener mPlayCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // While frames are animating the toggle is put back to its previous state and playback
            // is not changed.
            if (mFrameAdapter.isAnimating()) {
                // Revert the toggle while frames are animating
                aButtonView.setChecked(!aIsChecked);
                return;
            }

            if (aIsChecked) {
                // Enable preview.
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                        "Icon Editor",
                        "Animation Preview", "Play");
                enterPlaybackMode();
            } else {
                // Disable preview
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                        "Icon Editor",
                        "Animation Preview", "Pause");
                exitPlaybackMode();
            }
        }
    };

    private View mPencilButton;
    private View mEraserButton;
    private View mPipetteButton;
    private ImageView mColorPickerButton;
    private View mAvatarPlaybackButton;
    private View mCopyFrameButton;

    /**
     * Canvas view; it gets the controller in onViewCreated and is disabled during playback.
     */
    private IconEditorView      mEditorView;
    private GalleryCompat2      mFrameGallery;
    private FrameAdapter        mFrameAdapter;
    private SeekBar             mDurationBar;
    private CompoundButton      mPlayToggle;
    private SlidingUpPanelLayout mSlidingPanel;
    /**
     * Panel content switcher: child 1 is shown when the panel is expanded and child 0 after
     * collapsePanel.
     */
    private ViewAnimator         mPanelAnimator;
    /**
     * Created on first use by showProgressDialog and reused for later saves.
     */
    private ProgressDialog mProgressDialog;
    /**
     * One listener for every tool and frame button, dispatched by view id; each branch also sends
     * an analytics event.
     */
    private final View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (aView.getId()) {
                case R.id.color_picker: {
                    // The dialog starts at the current draw colour and reports its choice through
                    // mColorCallback.
                    new ColorPickerDialog(activity, mColorCallback, mEditorController.getDrawColor()).show();

                    AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Tool Click",
                            "Color Picker");
                }
                break;
                case R.id.pencil: {
                    mEditorController.setTool(PencilTool.getInstance());

                    AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Tool Click",
                            "Pencil");
                }
                break;
                case R.id.eraser: {
                    mEditorController.setTool(EraserTool.getInstance());

                    AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Tool Click",
                            "Eraser");
                }
                break;
                case R.id.pipette: {
                    mEditorController.setTool(PickerTool.getInstance());

                    AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Tool Click",
                            "Pipette");
                }
                break;
                // Adding a frame duplicates the current one even when the gallery is disabled,
                // unlike the copy button below.
                case R.id.add_animation_frame_button:
                    mEditorController.duplicateFrame();

                    AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Animation Click");
                    break;
                // This button removes the current frame, but only when the gallery is enabled, so
                // removal is blocked during playback and adapter animations.
                case R.id.frame_end_play_button:
                    if (mFrameGallery.isEnabled()) {
                        mEditorController.removeCurrentFrame();
                    }
                    AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Animation Frame Remove");
                    break;
                // Copy does the same duplication as the add button but is blocked while the
                // gallery is disabled.
                case R.id.copy_frame_button:
                    if (mFrameGallery.isEnabled()) {
                        mEditorController.duplicateFrame();
                    }
                    AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(activity),
                            "Icon Editor", "Animation Frame Copy");
                    break;
                default:
                    // Any other id is only logged.
                    Logger.error(TAG, "Unhandled click: v=" + aView + ", id=" + aView.getId());
                    break;
            }
        }
    };
    /**
     * Account from the arguments; its remoteId is compared with the icon's author to decide
     * whether save_changes is offered.
     */
    private AccountVO account;
    /**
     * Contents of the icon being edited, read in onViewCreated and compared in saveIcon to detect
     * an unchanged icon; null when a new icon is created.
     */
    private IconContents originalContents;
    /**
     * selectColor sets the draw color with the tool-changed flag, so picking a color also switches
     * back to the pencil through onColorChanged.
     */
    private final ColorPickerDialog.ColorSelectedListener mColorCallback = (aColor) -> {selectColor (aColor);};
    /**
     * Set only when an existing icon is being edited; it decides the menu items and the icon
     * passed on after an unchanged save.
     */
    private Base64IconInfo iconInfo;
    /**
     * Set when the user cancels the progress dialog, so a late fetch result is dropped;
     * showProgressDialog resets it.
     */
    private boolean        cancelled;

    /**
     * The controller listener is added once per fragment instance, before any view exists, and
     * options menu callbacks are turned on.
     */
    public IconEditorFragment() {
        super();
        setHasOptionsMenu(true);
        mEditorController.addListener(mControllerListener);
    }

    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);

        // Later code casts getActivity() to IconEditorActivity, so any other host is rejected
        // here.
        final Activity activity = getActivity();
        if (activity != null && !(activity instanceof IconEditorActivity)) {
            throw new RuntimeException("Must be attached only to IconEditorActivity");
        }
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // Both the arguments bundle and the account inside it are required; either missing throws.
        final Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No arguments");
        }
        account = args.getParcelable(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT arg is null");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_icon_editor, menu);
        // When editing, save_as_new is hidden, save_as_copy shown, and save_changes shown only if
        // the account is the icon's author; for a new icon the menu resource's defaults apply.
        if (iconInfo != null) {
            menu.findItem(R.id.save_as_new).setVisible(false);
            menu.findItem(R.id.save_changes).setVisible(account.remoteId.equals(iconInfo.getAuthor()));
            menu.findItem(R.id.save_as_copy).setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        return aInflater.inflate(R.layout.fragment_icon_editor, aContainer, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the preview player and re-enables the editing controls.
        exitPlaybackMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each save item maps to saveIcon; the as-new and as-copy items both pass true.
        switch (menuItem.getItemId()) {
            case R.id.save_as_new:
                saveAsNew();
                return true;
            case R.id.save_changes:
                saveChanges();
                return true;
            case R.id.save_as_copy:
                saveAsCopy();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);

        // Only the controller's state is kept; the view state restores it in onViewStateRestored.
        aOutState.putParcelable(STATE_EDITOR_CONTROLLER, mEditorController.saveState());
    }

    @Override
    public void onViewCreated(View aView, Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);

        // The canvas must receive the controller before any drawing input arrives.
        mEditorView = ((IconEditorView) aView.findViewById(R.id.editor_view));
        mEditorView.setIconEditorController(mEditorController);

        mPencilButton = aView.findViewById(R.id.pencil);
        mPencilButton.setOnClickListener(toolClickListener);
        // The pencil is shown active before any tool change event arrives.
        mPencilButton.setActivated(true);
        mEraserButton = aView.findViewById(R.id.eraser);
        mEraserButton.setOnClickListener(toolClickListener);
        mPipetteButton = aView.findViewById(R.id.pipette);
        mPipetteButton.setOnClickListener(toolClickListener);

        View addFrameButton = aView.findViewById(R.id.add_animation_frame_button);
        addFrameButton.setOnClickListener(toolClickListener);

        mAvatarPlaybackButton = aView.findViewById(R.id.frame_end_play_button);
        mAvatarPlaybackButton.setOnClickListener(toolClickListener);
        mCopyFrameButton = aView.findViewById(R.id.copy_frame_button);
        mCopyFrameButton.setOnClickListener(toolClickListener);

        mPlayToggle = ((CompoundButton) aView.findViewById(R.id.play_animation_button));
        mPlayToggle.setOnCheckedChangeListener(mPlayCheckListener);

        mColorPickerButton = (ImageView) aView.findViewById(R.id.color_picker);
        mColorPickerButton.setOnClickListener(toolClickListener);
        // Requires the colour button's drawable to be a LayerDrawable with a ColorDrawable first
        // layer, otherwise updateColorButton throws.
        updateColorButton(mEditorController.getDrawColor());

        mSlidingPanel = ((SlidingUpPanelLayout) aView.findViewById(R.id.frames_sliding_panel));
        mSlidingPanel.addPanelSlideListener(mPanelListener);
        // The panel cannot be dragged; it only moves through expandPanel, expandPanelForFrames and
        // collapsePanel.
        mSlidingPanel.setTouchEnabled(false);

        mDurationBar = ((SeekBar) aView.findViewById(R.id.frame_seekbar));
        mDurationBar.setOnSeekBarChangeListener(mDurationListener);
        // The slider starts at the current frame's delay; with no current frame it keeps its
        // layout value.
        Frame f = mEditorController.getCurrentFrame();
        if (f != null) {
            setBarProgress(mDurationBar, f.getDelay());
        }

        mFrameGallery = ((GalleryCompat2) aView.findViewById(R.id.frames_gallery));
        // The observer is passed in so the adapter can call it after its animations, and is also
        // registered for ordinary data changes.
        mFrameAdapter = new FrameAdapter(getActivity(), mFrameGallery, mEditorController, mAdapterObserver);
        mFrameAdapter.registerDataSetObserver(mAdapterObserver);
        mFrameGallery.setAdapter(mFrameAdapter);
        mFrameGallery.setOnItemSelectedListener(mSelectListener);

        mPanelAnimator = (ViewAnimator) mSlidingPanel.findViewById(R.id.panel_animator);

        // Editing mode is taken from EXTRA_EDIT_ICON_INFO; when it converts to a non-null icon,
        // the matching contents argument is required and replaces the controller's frames.
        iconInfo = Base64IconInfo.fromIconInfo((IconInfo) getArguments().getParcelable("EXTRA_EDIT_ICON_INFO"));
        if (iconInfo != null) {
            originalContents = (IconContents) getArguments().getParcelable("EXTRA_EDIT_ICON_CONTENTS");
            if (originalContents == null) {
                throw new IllegalArgumentException("EXTRA_EDIT_ICON_INFO is not null but EXTRA_EDIT_ICON_CONTENTS is null");
            }
            mEditorController.setFrames(IconContentsConverter.toFrames(originalContents));
        }

        // The adapter is brought in line with whatever frames the controller now holds.
        mFrameAdapter.setItems(mEditorController.getFrames());
    }

    @Override
    public void onViewStateRestored(Bundle aSavedInstanceState) {
        // This runs after onViewCreated, so a saved controller state overrides the frames loaded
        // from the arguments.
        super.onViewStateRestored(aSavedInstanceState);

        if (aSavedInstanceState != null) {
            final Parcelable state = aSavedInstanceState.getParcelable(STATE_EDITOR_CONTROLLER);
            mEditorController.restoreState(state);
        }
    }

    /**
     * Builds IconContents from the frames and either reuses the stored icon when nothing changed
     * or opens the publish dialog; saveAsNew is forwarded to that dialog.
     */
    private void saveIcon(boolean saveAsNew) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // With no frames nothing is saved; the call is only logged.
        if (mEditorController.getFrameCount() == 0) {
            Logger.error(TAG, "onActionSave(): mEditorController frame count is 0");
            return;
        }

        final IconContents iconContents = IconContentsConverter
                .toContents(mEditorController.getFrames());
        // Contents that fail their own validity check throw instead of being published.
        if (!iconContents.isValid()) {
            throw new RuntimeException("Generated invalid IconContents");
        }

        // Contents equal to the originals skip publishing: the existing image is fetched from the
        // icon's URL, its bytes are stored into iconInfo as base64, and the icon goes to the
        // activity; the progress dialog can cancel this.
        if (iconContents.equals(originalContents)) {
            showProgressDialog();
            ImageFetcher.fetch(Uri.parse(iconInfo.getUrl()), new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> aDataSource) {
                    CloseableReference<PooledByteBuffer> result = null;

                    try {
                        // The dialog is closed first, and the result is used only if the user did
                        // not cancel.
                        dismissProgressDialog();
                        if (!cancelled) {
                            if (aDataSource != null) {
                                result = aDataSource.getResult();
                                if (result != null) {
                                    final PooledByteBuffer buffer = result.get();
                                    if (buffer != null) {
                                        Base64IconUtils.setBase64IconFromBuffer(iconInfo, buffer);
                                    }
                                }
                            }

                            // Reached even when the source, result or buffer is null, so the icon
                            // is saved without refreshed bytes in that case.
                            onIconSavedWithToast(iconInfo);
                        }
                    } finally {
                        // The pooled buffer reference and the data source are released on every
                        // path, including a cancelled fetch.
                        CloseableReference.closeSafely(result);
                        if (aDataSource != null) {
                            aDataSource.close();
                        }
                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> aDataSource) {
                    if (aDataSource != null) {
                        aDataSource.close();
                    }
                    dismissProgressDialog();
                    onIconSavedWithToast(iconInfo);
                }

            });
        } else {
            // Changed contents are published through the dialog, and its outcome comes back
            // through mSaveListener.
            new PublishIconDialog(activity, account, mSaveListener, iconContents, iconInfo, saveAsNew, getActivity()).show();
        }
    }

    private void selectColor(int aColor) {
        // The true flag makes onColorChanged switch the tool to the pencil.
        mEditorController.setDrawColor(aColor, true);
    }

    private void dismissProgressDialog() {
        final ProgressDialog dialog = mProgressDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void saveAsNew() {
        // saveAsNew and saveAsCopy both pass true; only saveChanges passes false.
        saveIcon(true);
    }

    private void saveChanges() {
        saveIcon(false);
    }

    private void saveAsCopy() {
        saveIcon(true);
    }

    private void collapsePanel() {
        // Already collapsed panels are left as they are, including the animator child.
        if (mSlidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            ViewUtils.setDisplayedChildIfChanged(mPanelAnimator, 0);
        }
    }

    private void showProgressDialog() {
        // No dialog is shown once the activity is gone or finishing.
        final FragmentActivity a = getActivity();
        if (a == null || a.isFinishing()) {
            return;
        }

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(a);
            mProgressDialog.setMessage(a.getText(R.string.verify_icon_generation));
            mProgressDialog.setCancelable(true);
            // Cancelling only sets the flag; the fetch keeps running and its result is ignored.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelled = true;
                }
            });
        }

        // Reset on every show so a cancel from an earlier save does not drop this one.
        cancelled = false;
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Starts the preview and disables the gallery, canvas, slider, copy and remove buttons, so no
     * frame can be edited or selected while frames play.
     */
    private void enterPlaybackMode() {
        mPreviewController.start();
        mFrameGallery.setEnabled(false);
        mEditorView.setEnabled(false);
        mDurationBar.setEnabled(false);
        mCopyFrameButton.setEnabled(false);
        mAvatarPlaybackButton.setEnabled(false);
        mPlayToggle.setChecked(true);
    }

    /**
     * Stops the preview and re-enables the same controls; it also runs from onDestroy, from panel
     * collapse and from onFramesLoaded.
     */
    private void exitPlaybackMode() {
        mPreviewController.stop();
        mFrameGallery.setEnabled(true);
        mEditorView.setEnabled(true);
        mDurationBar.setEnabled(true);
        mCopyFrameButton.setEnabled(true);
        mAvatarPlaybackButton.setEnabled(true);
        mPlayToggle.setChecked(false);
    }

    void refreshFrames() {
        // A single frame became two: animate the new one in, otherwise reload all frames.
        if (mFrameAdapter.getCount() == 1 && mEditorController.getFrameCount() == 2 && mEditorController.getCurrentIndex() == 1) {
            mFrameAdapter.animateInsert(1, mEditorController.getCurrentFrame());
        } else {
            mFrameAdapter.setItems(mEditorController.getFrames());
            mFrameGallery.setEnabled(true);
        }
    }

    void expandPanel() {
        // The animator child is set even when the panel was already open.
        if (mSlidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        ViewUtils.setDisplayedChildIfChanged(mPanelAnimator, 1);
    }

    /**
     * Opens the panel for a newly added frame; if it is already open the strip is refreshed at
     * once.
     */
    void expandPanelForFrames() {
        if (mSlidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            // Will be enabled once panel is completely open.
            mFrameGallery.setEnabled(false);

            // Reaching EXPANDED runs refreshFrames through mPanelListener, which re-enables the
            // gallery directly or after the insert animation finishes.
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

            ViewUtils.setDisplayedChildIfChanged(mPanelAnimator, 1);
        } else {
            refreshFrames();
        }
    }

    int getDurationFromBar(SeekBar aSeekBar) {
        // Inverse of setBarProgress: progress 4 gives a delay of 400.
        return aSeekBar.getProgress() * 100;
    }

    void onEditorChanged() {
        // The host activity records that the icon has unsaved edits.
        final IconEditorActivity iconEditorActivity = (IconEditorActivity) getActivity();
        if (iconEditorActivity != null) {
            iconEditorActivity.markChanged();
        }
    }

    void onFramesLoaded(List aFrames) {
        // The observer can fire before the panel views exist, in which case nothing happens.
        if (mSlidingPanel == null || mPanelAnimator == null) {
            return;
        }

        // Two or more frames keep the panel open; with one or none the collapse is posted to run
        // after the current pass and playback stops.
        if (aFrames.size() > 1) {
            expandPanel();
        } else {
            mSlidingPanel.post(() -> {collapsePanel ();});
            exitPlaybackMode();
        }
    }

    void showLoadError() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The message depends on connectivity: a generic error when connected, a no-connection
        // error otherwise.
        ToastHelper.getInstance().showToast(activity.getApplicationContext(),
                NetworkUtils.isNetworkConnected(activity)
                        ? R.string.error_unexpected : R.string.error_no_connection,
                1);
    }

    /**
     * Shows a saved message with the icon's name and then hands the icon to the activity.
     */
    void onIconSavedWithToast(Base64IconInfo iconInfo) {
        final IconEditorActivity activity = (IconEditorActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ToastHelper.getInstance().showText(activity.getApplicationContext(),
                activity.getString(R.string.icon_saved_message, iconInfo.getName()),
                Toast.LENGTH_LONG);

        activity.saveIcon(iconInfo);
    }

    /**
     * Same hand-off as onIconSavedWithToast but without a message; used for a successful publish.
     */
    void finishWithIcon(Base64IconInfo aIconInfo) {
        final IconEditorActivity activity = (IconEditorActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.saveIcon(aIconInfo);
    }

    void setBarProgress(SeekBar aBar, int aDuration) {
        // Integer division drops the remainder: 250 becomes progress 2.
        aBar.setProgress(aDuration / FRAME_DURATION_STEP);
    }

    private void updateColorButton(int aColor) {
        if (mColorPickerButton != null) {
            // The drawable is mutated so the colour change applies to this button's drawable only
            // and not to others sharing its constant state.
            final Drawable coloredIcon = mColorPickerButton.getDrawable().mutate();
            if (coloredIcon instanceof LayerDrawable) {
                Drawable d = ((LayerDrawable) coloredIcon).getDrawable(0);
                if (d instanceof ColorDrawable) {
                    ((ColorDrawable) d).setColor(aColor);
                    return;
                }
            }

            // this should never happen
            throw new RuntimeException("Unexpected Drawable in mColorPickerButton: " + coloredIcon);
        }
    }

    /**
     * Alert dialog with a colour gradient linked to a brightness gradient; OK reports the
     * brightness gradient's selected colour, and Cancel reports nothing.
     */
    private static final class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
        private final ColorSelectedListener mResultCallback;
        private GradientView          mColorGradient;
        private GradientView          mBrightnessGradient;

        ColorPickerDialog(Context aContext, ColorSelectedListener aResultCallBack, int aSelectedColor) {
            // The alert theme is applied through a wrapper so the dialog looks the same whatever
            // the host theme is.
            super(new ContextThemeWrapper(aContext, R.style.Theme_AppCompat_Light_Dialog_Alert));

            mResultCallback = aResultCallBack;
            final LayoutInflater inflater = LayoutInflater.from(aContext);
            // createContentView assigns both gradient fields, so it must run before the setColor
            // calls below.
            View content = createContentView(inflater);
            setView(content);
            // Both gradients start from the current draw colour.
            mColorGradient.setColor(aSelectedColor);
            mBrightnessGradient.setColor(aSelectedColor);

            setCancelable(true);

            setButton(AlertDialog.BUTTON_POSITIVE, aContext.getText(R.string.ok), this);
            setButton(AlertDialog.BUTTON_NEGATIVE, aContext.getText(R.string.cancel), this);
        }

        private View createContentView(LayoutInflater aInflater) {
            View root = aInflater.inflate(R.layout.dialog_pick_color, null);
            mColorGradient = (GradientView) root.findViewById(R.id.gradient_color);
            mBrightnessGradient = (GradientView) root.findViewById(R.id.gradient_brightness);
            mColorGradient.setBrightnessGradientView(mBrightnessGradient);
            return root;
        }

        @Override
        public void onClick(final DialogInterface aDialog, final int aButton) {
            // Only the positive button calls the listener, and only if the brightness view was
            // created.
            switch (aButton) {
                case BUTTON_NEGATIVE:
                    break;
                case BUTTON_POSITIVE:
                    if (mBrightnessGradient != null) {
                        mResultCallback.onColorSelected(mBrightnessGradient.getSelectedColor());
                    }
                    break;
                default:
                    Logger.error("ColorPickerDialog", "Unhandled click: " + aButton);
                    break;
            }
        }

        /**
         * Interface definition for a callback to be invoked when a new color is selected.
         */
        interface ColorSelectedListener {
            /**
             * Callback method to be invoked when the selected color is picked.
             *
             * @param aColor the new color
             */
            void onColorSelected(int aColor);
        }
    }

    /**
     * Adapter for the frame strip. Each Frame gets a stable id from a counter the first time it is
     * seen. An insert shifts the visible items left, then adds the frame and reveals it on the
     * next layout. A remove hides the view, records every visible item's left edge by id, removes
     * the item, and on the next pre-draw slides the marked items from their old positions. While
     * animating, new animations and selections are refused, and onAnimationsFinished reloads from
     * the controller and calls the fragment's observer.
     */
    private static final class FrameAdapter extends ObjectListAdapter {

        private static final long ANIMATION_DURATION = 150L;

        /**
         * Frame to id; entries are only added, so a frame keeps its id across removals and
         * reloads.
         */
        private final androidx.collection.SimpleArrayMap              frameIds = new androidx.collection.SimpleArrayMap();
        /**
         * Item id to the child's left edge before a removal, read by preDrawListener.
         */
        private final androidx.collection.SimpleArrayMap              leftPositions = new androidx.collection.SimpleArrayMap();
        /**
         * Ids of items preDrawListener should slide into place after a removal.
         */
        private final Set<Long>          fadingItemIds = new HashSet<>();
        /**
         * Positions of newly inserted frames; the next global layout reveals them.
         */
        private final Set<Integer>       pendingPositions = new HashSet<>();
        private long                     itemIdCounter;
        private boolean                  animating;
        private final float                    itemSpacing;
        private final DataSetObserver          dataObserver;
        private final AdapterViewCompat        gallery;
        private final IconEditorController     editorController;
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Maps each visible child to its adapter position by adding its child index to the
                // first visible position, and reveals those that were just inserted.
                final int size = gallery.getChildCount();
                int position = gallery.getFirstVisiblePosition();
                for (int i = 0; i < size; i++, position++) {
                    if (pendingPositions.contains(position)) {
                        fadeInView(gallery.getChildAt(i));
                    }
                }
                // Cleared after every layout, so a pending reveal happens at most once.
                pendingPositions.clear();
            }
        };
        private final Animator.AnimatorListener animationEndListener  = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onAnimationsFinished();
            }
        };
        private final ViewTreeObserver.OnPreDrawListener preDrawListener     = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: removing itself first means only the first draw after a removal is
                // intercepted.
                gallery.getViewTreeObserver().removeOnPreDrawListener(this);

                boolean needTerminalListener = true;
                int     position             = gallery.getFirstVisiblePosition();
                final int size                 = gallery.getChildCount();
                for (int i = 0; i < size; i++) {
                    final View child = gallery.getChildAt(i);
                    if (position + i < getCount()) {
                        // Children past the item count are skipped, so the lookup never runs
                        // beyond the data.
                        final long          itemId   = getItemId(position + i);
                        final Integer leftEdge = (Integer) leftPositions.get(itemId);
                        if (fadingItemIds.contains(itemId)) {
                            final int actualLeftEdge = child.getLeft();
                            if (leftEdge != null) {
                                // Example: a recorded left edge of 200 and a new one of 120 give
                                // translationX 80, which then animates back to 0.
                                if (leftEdge.intValue() != actualLeftEdge) {
                                    child.setTranslationX(leftEdge - actualLeftEdge);
                                    final ViewPropertyAnimator animation = child.animate().setDuration(ANIMATION_DURATION);
                                    // Only the first started animation carries the end listener,
                                    // so onAnimationsFinished runs once per removal.
                                    if (needTerminalListener) {
                                        animation.setListener(animationEndListener);
                                        needTerminalListener = false;
                                    }
                                    animation.translationX(0);
                                }
                            } else {
                                // No recorded position: slide the item in from the side.
                                final int translation;
                                // With a child width of 100 and spacing of 8, the start offset is
                                // 108 for any child after the first and -108 for the first child.
                                final int childLeftEdge = child.getLeft();
                                final int childWidth    = (int) (child.getWidth() + itemSpacing);
                                translation = i > 0 ? childWidth : -childWidth;
                                child.setTranslationX(translation + childLeftEdge - childLeftEdge);
                                final ViewPropertyAnimator animation = child.animate().setDuration(ANIMATION_DURATION);
                                if (needTerminalListener) {
                                    animation.setListener(animationEndListener);
                                    needTerminalListener = false;
                                }
                                animation.translationX(0);
                            }
                        }
                    }
                }

                // No child needed to move, so the removal is finished at once.
                if (needTerminalListener) {
                    onAnimationsFinished();
                }

                // Recorded positions belong to one removal only.
                leftPositions.clear();
                fadingItemIds.clear();

                // Returning true lets this frame draw with the new translations.
                return true;
            }
        };

        FrameAdapter(Context aContext, AdapterViewCompat aGallery, IconEditorController aController, DataSetObserver aDataObserver) {
            super(aContext);

            dataObserver = aDataObserver;

            final Resources r = aContext.getResources();

            itemSpacing = r.getDimension(R.dimen.gallery_item_spacing);

            // Ids are assigned before the gallery field is set; setItems uses only the id map.
            setItems(aController.getFrames());
            gallery = aGallery;
            editorController = aController;
            // The layout listener stays attached for the adapter's whole life.
            aGallery.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        /**
         * Clears the animating flag, re-enables the gallery, reloads the controller's frames,
         * reselects the current frame and calls the fragment's observer so the panel can follow
         * the frame count.
         */
        private void onAnimationsFinished() {
            animating = false;

            gallery.setEnabled(true);
            setItems(editorController.getFrames());
            gallery.setSelection(editorController.getCurrentIndex());

            DataSetObserver d = dataObserver;
            if (d != null) {
                d.onChanged();
            }
        }

        private static void fadeInView(View aChild) {
            // The reveal animator is built before the view becomes visible and started right
            // after.
            final Animator a = CircularRevealAnimators.createShowReveal(aChild);
            aChild.setVisibility(View.VISIBLE);
            a.start();
        }

        private View getChildForPosition(int aPosition) {
            // Returns null outside the visible range; with the first visible position 3, position
            // 5 maps to child index 2.
            if (aPosition < gallery.getFirstVisiblePosition() || aPosition > gallery.getLastVisiblePosition()) {
                return null;
            }

            return gallery.getChildAt(aPosition - gallery.getFirstVisiblePosition());
        }

        public boolean isAnimating() {
            return animating;
        }

        public void selectPosition(int aFramePosition) {
            if (animating) {
                return;
            }

            // Out-of-range positions are ignored, as are all calls during an animation.
            if (aFramePosition < 0 || aFramePosition >= getCount()) {
                return;
            }

            gallery.setSelection(aFramePosition);
        }

        @Override
        public long getItemId(int position) {
            // Expects setItems or addFrame to have assigned an id to the frame at this position.
            return (Long) frameIds.get((Frame) getItem(position));
        }

        @Override
        public View getView(int aPosition, View aLightweightView, ViewGroup aDecor) {
            FrameViewHolder holder;
            View view;
            if (aLightweightView == null) {
                // Views are inflated once and then reused through the holder stored in the tag.
                view = getInflater().inflate(R.layout.item_frame, aDecor, false);

                holder = new FrameViewHolder();
                holder.iconView = (IconView) view.findViewById(android.R.id.icon);
                holder.labelView = (TextView) view.findViewById(R.id.frame_label_text_view);
                view.setTag(holder);
            } else {
                view = aLightweightView;
                holder = (FrameViewHolder) view.getTag();
            }

            final Frame frameItem = (Frame) getItem(aPosition);
            holder.iconView.setCurrentIcon(frameItem.getPixels());
            // The label is the 1-based position formatted with the app's locale, so the first
            // frame reads 1.
            holder.labelView.setText(String.format(LocaleProvider.getLocale(),
                    "%d", aPosition + 1));
            return view;
        }

        @Override
        public void setItems(List aItems) {
            if (aItems != null) {
                final int N = aItems.size();
                for (int i = 0; i < N; i++) {
                    final Frame f = (Frame) aItems.get(i);
                    // Only frames without an id get a new one, so reloading the same frames keeps
                    // their ids.
                    if (frameIds.get(f) == null) {
                        frameIds.put(f, itemIdCounter++);
                    }
                }
            }
            super.setItems(aItems);
        }

        public void addFrame(int aInsertIndex, Frame aFrame) {
            if (frameIds.get(aFrame) == null) {
                frameIds.put(aFrame, itemIdCounter++);
            }
            // Inserted without animation; animateInsert calls this at the end of its shift.
            super.insert(aInsertIndex, aFrame);
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from frameIds, so the gallery can tell frames apart across data changes.
            return true;
        }

        /**
         * Slides the visible items from the first visible position up to, but not including, the
         * insert index to the left, then inserts the frame when the first slide ends.
         */
        public void animateInsert(int aInsertIndex, Frame aFrame) {
            if (animating) {
                return;
            }

            // The new position is marked so the next layout reveals it with a circular reveal.
            pendingPositions.add(aInsertIndex);

            float    pendingTranslation     = 0;
            View     previousAnimatingView  = null;
            boolean  needTerminalAnimation  = true;
            int      firstAnimatingPosition = gallery.getFirstVisiblePosition();
            final int N                      = gallery.getChildCount();

            // Shift the visible items before the insert position to the left.
            for (int i = 0; i < N && firstAnimatingPosition != aInsertIndex; i++, firstAnimatingPosition++) {
                final View currentView = gallery.getChildAt(i);
                if (previousAnimatingView != null) {
                    pendingTranslation = currentView.getLeft() - previousAnimatingView.getLeft();
                } else {
                    // The first moving item shifts by its own width plus spacing, for example 100
                    // plus 8 gives 108; each later one shifts by the gap between its left edge and
                    // the previous item's.
                    pendingTranslation = currentView.getWidth() + itemSpacing;
                }
                final ViewPropertyAnimator animator = currentView.animate().setDuration(ANIMATION_DURATION);
                // Only the first animator gets the end listener, which inserts the frame and
                // finishes; the gallery is disabled until then.
                if (needTerminalAnimation) {
                    animating = true;
                    gallery.setEnabled(false);
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            addFrame(aInsertIndex, aFrame);
                            onAnimationsFinished();
                        }
                    });
                    needTerminalAnimation = false;
                }
                animator.translationX(-pendingTranslation);
                previousAnimatingView = currentView;
            }

            // When the insert index equals the first visible position no item moves, so the frame
            // is added at once and animating stays false.
            if (needTerminalAnimation) {
                addFrame(aInsertIndex, aFrame);
            }
        }

        public void animateRemove(int aRemoveIndex) {
            if (animating) {
                return;
            }

            // A frame outside the visible range is removed at once, without any animation.
            final View toRemove = getChildForPosition(aRemoveIndex);
            if (toRemove == null) {
                removeAt(aRemoveIndex);
                return;
            }
            animating = true;
            gallery.setEnabled(false);
            final Animator animation = CircularRevealAnimators.createHideReveal(toRemove);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    // The data may have shrunk during the hide animation; an index past the end
                    // just resynchronises.
                    if (aRemoveIndex >= getCount()) {
                        // The index is no longer valid: just finish.
                        onAnimationsFinished();
                        return;
                    }

                    leftPositions.clear();
                    fadingItemIds.clear();
                    View foundViewToRemove = getChildForPosition(aRemoveIndex);
                    final int firstVisibleIndex = gallery.getFirstVisiblePosition();
                    final int visibleItemsCount = gallery.getChildCount();
                    final View lastView          = gallery.getChildAt(visibleItemsCount - 1);
                    // Example with positions 2 to 5 visible: removing 3 marks 4, 5 and every item
                    // after 5; removing 5, the last visible, starts with the flag set, so 0, 1, 2,
                    // 3 and 4 are marked and items before the range shift too.
                    boolean weAreOnTheEdge   = foundViewToRemove == lastView;
                    if (weAreOnTheEdge) {
                        // Also reposition the items before the visible range.
                        for (int i = 0; i < firstVisibleIndex; i++) {
                            fadingItemIds.add(getItemId(i));
                        }
                    }
                    boolean areaOnRight = weAreOnTheEdge;
                    for (int j = 0; j < visibleItemsCount; j++) {
                        final long itemId = getItemId(firstVisibleIndex + j);
                        final View view   = gallery.getChildAt(j);
                        // Every visible item's old left edge is recorded by id, including the
                        // removed one.
                        leftPositions.put(itemId, view.getLeft());
                        if (view == foundViewToRemove) {
                            // The flag flips at the removed view: on the edge it stops marking,
                            // otherwise it starts marking the items to its right.
                            areaOnRight = !areaOnRight;
                            continue;
                        }
                        if (areaOnRight) {
                            fadingItemIds.add(itemId);
                        }
                    }
                    if (!weAreOnTheEdge) {
                        // Mark next items to reposition.
                        for (int i = gallery.getLastVisiblePosition() + 1; i < getCount(); i++) {
                            fadingItemIds.add(getItemId(i));
                        }
                    }
                    // The item is removed first and the pre-draw listener then animates the marked
                    // items from their recorded edges.
                    removeAt(aRemoveIndex);
                    gallery.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }
            });
            animation.start();
        }

        /**
         * Caches the icon and label views of one gallery item.
         */
        private static final class FrameViewHolder {
            IconView iconView;
            TextView labelView;
        }
    }
}
