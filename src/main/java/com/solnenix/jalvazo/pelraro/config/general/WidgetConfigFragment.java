/*
 * Shows the settings screen for one device app widget and relays its saved changes to the host.
 * Account, device id and an app/widget container arrive through arguments built by
 * createArguments, or through saved state, and are passed to a WidgetConfigAdapter that is created
 * in onAttach and released in onDetach. When the adapter reports a save, the new container is
 * stored and sent to a parent fragment and/or activity that implements ContainerChangeListener. If
 * the app has actions, they are shown as a header of the list view, and clicks on them are
 * forwarded to WidgetManagerService.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import app.util.ViewUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.widget.config.WidgetConfigAdapter;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppAction;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.PelraRoBaseFragment;
import com.solnenix.jalvazo.ui.widget.AppActionsScrollView;

import java.util.Map;

public class WidgetConfigFragment extends PelraRoBaseFragment {

    /**
     * Child 0 is the normal content and child 1 is shown when the adapter reports a failure; it
     * stays null until onViewCreated.
     */
    private ViewAnimator              viewAnimator;
    private WidgetConfigAdapter presenter;
    private AccountVO                 account;
    /**
     * Stays -1 until arguments or saved state supply an id.
     */
    private long                      deviceId = -1;
    /**
     * Set from arguments or saved state, then replaced by each container the adapter reports as
     * saved; it is also what onSaveInstanceState writes out.
     */
    private DeviceAppAndWidgetContainer container;
    /**
     * Header view of the list holding the app's actions; null while no header is attached.
     */
    private AppActionsScrollView      actionsView;

    /**
     * Stores the saved container first, so listeners called by notifyHost and a later
     * onSaveInstanceState both see the new value.
     */
    private final WidgetConfigAdapter.ConfigSavedListener presenterCallback = new WidgetConfigAdapter.ConfigSavedListener() {

        @Override
        public void onConfigSaved(final DeviceAppAndWidgetContainer container) {
            WidgetConfigFragment.this.container = container;
            notifyHost();
        }

    };

    /**
     * Both a parent fragment and the host activity are called if both implement this.
     */
    public interface ContainerChangeListener {

        void onContainerChanged(DeviceAppAndWidgetContainer container);

    }

    /**
     * Does nothing while the fragment is detached or before an account has been read.
     */
    private final AppActionsScrollView.ActionClickListener actionClickListener =
            new AppActionsScrollView.ActionClickListener() {

                private final String serviceTag = "mActionClickListener.service_tag";

                @Override
                public void onActionClick(final DeviceAppWidget widget, final String deviceAppId) {
                    FragmentActivity activity = getActivity();
                    if ((activity == null) || (account == null)) {
                        return;
                    }

                    // Every click uses the same fixed service tag, together with the current
                    // device id and account.
                    WidgetManagerService.sendWidgetAction(activity, account, serviceTag,
                            deviceId, widget, deviceAppId);
                }

            };

    /***********************************************************************************************
     *
     *
     *     Instantiating
     *
     *
     **********************************************************************************************/

    public static WidgetConfigFragment newInstance(final Context context) {
        // Creates the fragment with no arguments, so readArguments in onCreate returns early and
        // container stays null until arguments are supplied through onArgumentsChanged.
        return (WidgetConfigFragment) Fragment.instantiate(context,
                WidgetConfigFragment.class.getName());
    }

    /***********************************************************************************************
     *
     *
     *     Arguments
     *
     *
     **********************************************************************************************/

    public static Bundle createArguments(final DeviceAppWidget appWidget, final DeviceApp deviceApp,
                                         final AccountVO account, final long deviceId) {
        // The keys here must match those read in readArguments and onCreate and written in
        // onSaveInstanceState.
        Bundle result = new Bundle();
        result.putParcelable(".extras.EXTRA_WIDGET_CONTAINER",
                new DeviceAppAndWidgetContainer(new DeviceApp(deviceApp), new DeviceAppWidget(appWidget)));
        result.putParcelable(".extras.EXTRA_ACCOUNT", account);
        result.putLong(".extras.EXTRA_DEVICE_ID", deviceId);
        return result;
    }

    public static WidgetConfigFragment newInstanceWithArguments(final Context context,
                                                                    final DeviceAppWidget appWidget,
                                                                    final DeviceApp deviceApp,
                                                                    final AccountVO account,
                                                                    final long deviceId) {
        return (WidgetConfigFragment) Fragment.instantiate(context,
                WidgetConfigFragment.class.getName(),
                createArguments(appWidget, deviceApp, account, deviceId));
    }

    /**
     * Returns null before the view exists; the layout must contain a ListView with
     * android.R.id.list.
     */
    private ListView getListView() {
        View view = getView();
        if (view != null) {
            return (ListView) view.findViewById(android.R.id.list);
        }
        return null;
    }

    @Override
    public void onArgumentsChanged(final Bundle args) {
        readArguments(args);
    }

    /**
     * Needs presenter, so it only works between onAttach and onDetach. A missing device id reads
     * as 0, the Bundle default, while a missing account or container throws.
     */
    private void readArguments(final Bundle args) {
        if (args == null) {
            return;
        }
        deviceId = args.getLong(".extras.EXTRA_DEVICE_ID");
        account = args.getParcelable(".extras.EXTRA_ACCOUNT");

        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not supplied");
        }
        container = args.getParcelable(".extras.EXTRA_WIDGET_CONTAINER");
        if (container == null) {
            throw new RuntimeException("EXTRA_WIDGET_CONTAINER is null or not supplied");
        }

        // The adapter gets the same values the fragment keeps, so both work from the same
        // container.
        presenter.setDeviceId(deviceId);
        presenter.setAccount(account);
        presenter.setContainer(container);
        // Child 1 when the adapter reports a failure, otherwise child 0.
        ViewUtils.setDisplayedChildIfChanged(viewAnimator, presenter.getFailed() ? 1 : 0);
        updateActionsView();
    }

    /***********************************************************************************************
     *
     *
     *     Lifecycle
     *
     *
     **********************************************************************************************/

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("onAttach() getActivity() returned null");
        }

        // Built here, before onCreate, because onCreate passes restored state and arguments to it.
        presenter = new WidgetConfigAdapter(activity);
        presenter.setCallback(presenterCallback);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Saved state is applied first. Arguments are read only when no saved container was
        // restored.
        if (savedState != null) {
            container = savedState.getParcelable(".extras.EXTRA_WIDGET_CONTAINER");
            account = savedState.getParcelable(".extras.EXTRA_ACCOUNT");
            deviceId = savedState.getLong(".extras.EXTRA_DEVICE_ID", -1);
            if (container != null) {
                presenter.setAccount(account);
                presenter.setDeviceId(deviceId);
                presenter.setContainer(container);
            }
        }

        Bundle arguments = getArguments();
        // Without saved state, or when no container was saved, the arguments win and also
        // overwrite the account and device id read above.
        if ((savedState == null) || (container == null)) {
            readArguments(arguments);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.device_widget_settings_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The callback is cleared before recycling, so the adapter can no longer call back into
        // this fragment; after this presenter is null until the next onAttach.
        presenter.setCallback(null);
        presenter.recycle();
        presenter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the argument keys so onCreate can read it back.
        outState.putParcelable(".extras.EXTRA_WIDGET_CONTAINER", container);
        outState.putParcelable(".extras.EXTRA_ACCOUNT", account);
        outState.putLong(".extras.EXTRA_DEVICE_ID", deviceId);
    }

    @Override
    public void onViewCreated(final View view, final Bundle outState) {
        super.onViewCreated(view, outState);

        TextView text = (TextView) view.findViewById(R.id.widget_settings_text);
        // Makes links in this text clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        viewAnimator = (ViewAnimator) view.findViewById(R.id.widget_settings_view_animator);

        // The list view exists only from here on. Earlier calls to updateActionsView returned
        // without doing anything.
        // A new list view has no header yet, so any earlier actions view is dropped.
        actionsView = null;
        updateActionsView();
        // The actions header is set up before the adapter receives the list view.
        presenter.setListView(getListView());
    }

    /***********************************************************************************************
     *
     *
     *     Display
     *
     *
     **********************************************************************************************/

    private void notifyHost() {
        // The parent fragment is called first, then the activity.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ContainerChangeListener) {
            ((ContainerChangeListener) parentFragment).onContainerChanged(container);
        }

        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof ContainerChangeListener) {
            ((ContainerChangeListener) hostActivity).onContainerChanged(container);
        }
    }

    /**
     * Keeps the header in step with the app's actions. Example: with two actions and no header, a
     * view is created and added as a header; a later call with the same actions only refreshes it;
     * a call with an empty or null map removes the header and clears the field. It returns early
     * until the container is complete and the view exists.
     */
    private void updateActionsView() {
        if ((container == null) || (container.app == null) || (container.widget == null)) {
            return;
        }

        ListView listView = getListView();
        if (listView == null) {
            return;
        }

        Map<String, DeviceAppAction> actions = container.app.getActions();
        boolean hadActionsView = actionsView != null;
        boolean hasActionsToShow = (actions != null) && !actions.isEmpty();

        // A view is created only when there are actions and none exists yet.
        boolean createView = hasActionsToShow && !hadActionsView;
        // A header is removed only when there are no actions but one is attached.
        boolean removeHeader = !hasActionsToShow && (actionsView != null);

        boolean notifyDataSetChanged = false;

        if (createView && (actionsView == null)) {
            actionsView = new AppActionsScrollView(getActivity());
            notifyDataSetChanged = true;
        }
        if (removeHeader) {
            listView.removeHeaderView(actionsView);
            actionsView = null;
            notifyDataSetChanged = true;
        }

        if (hasActionsToShow) {
            actionsView.setActions(container.widget, actions);
            actionsView.setOnActionClickListener(actionClickListener);
            if (notifyDataSetChanged) {
                // Added only when the view was just created, so an existing header is not added
                // twice.
                ViewUtils.addHeaderView2(listView, actionsView);
            }
        }
    }

    /***********************************************************************************************
     *
     *
     *     Implementation
     *
     *
     **********************************************************************************************/

    @Override
    public final DeviceApp getDeviceApp() {
        // The result of the superclass call is not used; the app comes from the container and is
        // null when there is none.
        super.getDeviceApp();
        if (container != null) {
            return container.app;
        }
        return null;
    }

    @Override
    public final DeviceAppWidget getDeviceAppWidget() {
        // Returns null when no container has been set.
        if (container != null) {
            return container.widget;
        }
        return null;
    }

}
