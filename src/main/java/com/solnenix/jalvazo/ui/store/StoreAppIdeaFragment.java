/*
 * Builds the app-idea screen from three parts: a text line whose developer domain is a clickable
 * link to the developer site, a question followed by a contact phrase drawn in white, and an email
 * button that opens a message with the subject "App Idea". The link and the button act only while
 * the fragment has an activity.
 */
package com.solnenix.jalvazo.ui.store;

import app.util.BrowserHelper;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnenix.jalvazo.R;

/**
 * "Have an App Idea" fragment
 */
public final class StoreAppIdeaFragment extends ArgsFragment {

    private static final String developerUrl = "http://" + "developer.example";
    private static final Uri developerUri = Uri.parse(developerUrl);

    static Uri getDeveloperUri() {
        return developerUri;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_store_app_idea, container, false);

        // The domain is passed as a format argument and then searched for, so the link follows
        // wherever the translated string places it; lastIndexOf links the final occurrence if it
        // appears more than once.
        final String srcString = getString(R.string.lm_store_app_idea_link_static, "developer.example");
        final SpannableString spannable = new SpannableString(srcString);
        final int pos = srcString.lastIndexOf("developer.example");
        // If the formatted text lacks the domain, it is still shown, just without a link.
        if (pos != -1) {
            spannable.setSpan(new URLSpan(developerUrl) {
                @Override
                public void onClick(final View widget) {
                    if (getActivity() != null) {
                        BrowserHelper.openUrl(getActivity(), getDeveloperUri());
                    }
                }
            }, pos, pos + "developer.example".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView)root.findViewById(R.id.links)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)root.findViewById(R.id.links)).setText(spannable);

        final String prefix = getString(R.string.lm_store_app_idea_question);
        final SpannableStringBuilder emailStringBuilder = new SpannableStringBuilder(prefix).append(' ');
        // The start is recorded after the separator space, so only the contact text is colored and
        // the space is not.
        final int emailStart = emailStringBuilder.length();
        emailStringBuilder.append(getString(R.string.lm_store_app_idea_contact));
        emailStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),
                emailStart, emailStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView)root.findViewById(R.id.question)).setText(emailStringBuilder);

        root.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() != null) {
                    BrowserHelper.sendEmail(getActivity(), "support@company.example", "App Idea", null);
                }
            }
        });

        return root;
    }
}
