/*
 * Shows the troubleshooting screen by placing a TroubleShootingFragment into the content frame of
 * a simple layout, using the platform fragment manager rather than the support one.
 */
package com.solnenix.jalvazo.ui.profile.troubleshooting;

import android.os.Bundle;

import app.util.FragmentUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import troubleshooting.TroubleShootingFragment;

/**
 * Hosts the troubleshooting fragment in the container R.id.content_frame.
 */
public class TroubleShootingActivity extends BaseAccountActivity {
    @Override
    public String getGAScreenName() {
        return "Troubleshooting Activity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_frame);

        TroubleShootingFragment troubleShootingFragment = (TroubleShootingFragment) getFragmentManager()
                .findFragmentById(R.id.content_frame);
        // A fragment is added only when the frame holds none yet. After recreation the fragment
        // manager restores the existing one, so adding another would stack a second copy.
        if (troubleShootingFragment == null) {
            troubleShootingFragment = TroubleShootingFragment.newInstance();
            FragmentUtils.addFragment(getFragmentManager(), troubleShootingFragment, R.id.content_frame);
        }
    }
}
