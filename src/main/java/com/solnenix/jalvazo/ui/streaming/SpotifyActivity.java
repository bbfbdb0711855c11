/*
 * Screen that points users to Spotify Connect. onCreate inflates the layout, registers this
 * activity as click listener for the open button and the learn-more link, bolds one label and
 * builds the highlighted description. onClick routes by view id: learn more opens the web page,
 * and the open button launches the Spotify app or, when it is missing, its store listing.
 */
package com.solnenix.jalvazo.ui.streaming;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.AppInstallChecker;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;
import com.solnenix.jalvazo.ui.widget.typeface.TypefaceSpan;
import com.solnenix.jalvazo.utils.ExternalLinks;

public class SpotifyActivity extends BaseActivity implements View.OnClickListener
{
    private final Uri learnMoreUri = Uri.parse("https://spotify.com/connect");
    private final Uri spotifyUri = Uri.parse("spotify:open");
    private final Uri marketUri = Uri.parse("market://details?id=com.spotify.music");

    private FontTextView secondDescription;

    private void openSpotifyApp()
    {
        // The install check comes first because startActivity throws ActivityNotFoundException
        // when no app can handle an intent limited to an absent package.
        boolean installed = AppInstallChecker.isPackageInstalled(this, "com.spotify.music");

        if(installed)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Limiting the intent to this package keeps the spotify: URI from resolving to another
            // handler.
            intent.setPackage("com.spotify.music");
            intent.setData(spotifyUri);
            startActivity(intent);

        }
        else
        {
            ExternalLinks.openUri(this, marketUri);
        }
    }

    private void highlightDevicesText()
    {
        Resources resources = getResources();

        String fullText;
        String regularText;
        String boldText;

        boldText = resources.getString(R.string.Devices_Available);
        // The bold phrase is formatted into the sentence, so its position must be found in the
        // result rather than assumed.
        regularText = resources.getString(R.string.Play_a_song_and_select_s, boldText);
        fullText = regularText;

        SpannableString description = new SpannableString(fullText);

        int devicesIndex = fullText.indexOf(boldText);
        // If the phrase is not found, the text is shown unstyled. For example, in "Play a song and
        // select Devices Available" the span would cover indices 23 to 40.
        if(devicesIndex != -1)
        {
            description.setSpan(new TypefaceSpan(this, R.string.Roboto_Bold), devicesIndex, devicesIndex + boldText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        secondDescription.setText(description);
    }

    //region OnClick Events

    @Override
    public void onClick(View v)
    {
        // Only the two views registered in onCreate arrive here, and any other id is ignored.
        switch (v.getId())
        {
            case R.id.learn_more:
                ExternalLinks.openUri(this, learnMoreUri);
                break;
            case R.id.btn_open_spotify:
                openSpotifyApp();
                break;
        }
    }

    //endregion

    //region Activity Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify);

        View btn = findViewById(R.id.btn_open_spotify);
        btn.setOnClickListener(this);

        // This must be assigned before highlightDevicesText runs, which writes into this view.
        secondDescription = (FontTextView) findViewById(R.id.second_description);

        TextView learnMore = (TextView) findViewById(R.id.learn_more);
        learnMore.setOnClickListener(this);
        learnMore.setMovementMethod(LinkMovementMethod.getInstance());


        TextView devicesAvailable = (TextView) findViewById(R.id.fontTextView2);
        devicesAvailable.setTypeface(null, Typeface.BOLD);

        // Called last so that secondDescription is already bound.
        highlightDevicesText();
    }

    @Override
    public String getScreenName()
    {
        return "Spotify";
    }

    //endregion
}
