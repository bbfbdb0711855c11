/*
 * Shows a confirmation that the email has changed, with the new address in bold inside the
 * formatted message, and returns to account management when OK is clicked. start is the entry
 * point: it puts the address into the intent that onCreate later reads.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_email.email_changed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.profile.manage_account.ManageAccountActivity;

public class EmailChangedActivity extends BaseActivity {

    public static void start(Context context, String newEmail) {
        Intent intent = new Intent(context, EmailChangedActivity.class);
        intent.putExtra("extras.EXTRA_NEW_EMAIL", newEmail);
        context.startActivity(intent);
    }

    @Override
    public String getGAScreenName() {
        return "Email Changed";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_changed);
        showNewEmail();
    }

    private void showNewEmail() {
        final String newEmail = getIntent().getStringExtra("extras.EXTRA_NEW_EMAIL");
        final String msg = getString(R.string.email_changed_message, newEmail);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(msg);
        final StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        int start = msg.indexOf(newEmail);
        int end = start + newEmail.length();
        spannableBuilder.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = (TextView) findViewById(android.R.id.text1);
        textView.setText(spannableBuilder);
    }

    public void onOkClicked(View view) {
        startActivity(new Intent(this, ManageAccountActivity.class));
    }
}
