/*
 * Base screen that places a subclass-chosen fragment into R.id.fragment_container once both the
 * account and the preference data have arrived. The two callbacks can come in either order. Each
 * one calls showFragmentIfReady, so whichever arrives second shows the fragment. Subclasses supply
 * the fragment class, the tag and the argument Bundle built from both inputs.
 */
package pelraro.flow;

import app.util.FragmentNavigator;

import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;

public abstract class AbstractPelraRoActivity extends WidgetPreferenceActivity {
    private boolean dataLoaded;

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        showFragmentIfReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pelraro_flow);
    }

    @Override
    protected void onDataRetrieved(ActivityWidgetPreference.ActivityPreferenceData data) {
        super.onDataRetrieved(data);
        dataLoaded = true;
        showFragmentIfReady();
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }

    protected abstract Bundle buildArguments(ActivityWidgetPreference.ActivityPreferenceData preferenceData, AccountVO accountVO);
    protected abstract Class getFragmentClass();
    protected abstract String getFragmentTag();

    private void showFragmentIfReady() {
        // All three conditions must hold. If either callback fires again after that, the spec is
        // rebuilt and the fragment is shown again.
        if (dataLoaded && getAccountVO() != null && getPreferenceData() != null) {
            Bundle args = buildArguments(getPreferenceData(), getAccountVO());
            FragmentNavigator.FragmentSpec specs = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                    .setTag(getFragmentTag())
                    .setContainerId(R.id.fragment_container)
                    .setFragmentClass(getFragmentClass())
                    .setArgs(args)
                    .build();
            showSupportFragment(specs);
        }
    }
}
