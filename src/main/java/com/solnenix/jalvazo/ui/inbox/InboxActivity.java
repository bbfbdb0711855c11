/*
 * Shows the inbox layout; the nested Companion gives callers one shared instance whose start
 * method launches this activity from any Context.
 */
package com.solnenix.jalvazo.ui.inbox;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;

public final class InboxActivity extends androidx.appcompat.app.AppCompatActivity {

  public static final class Companion {

    private Companion() {}

    public final void start(Context context) {
      // A null context fails here with an exception before any Intent is built.
      Intrinsics.checkNotNullParameter(context, "context");
      context.startActivity(new Intent(context, InboxActivity.class));
    }
  }

  public static final Companion Companion = new Companion();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inbox);
  }
}
