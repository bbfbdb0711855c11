/*
 * Wraps the preference screen that the superclass builds inside a ViewAnimator layout, so that the
 * fragment can switch between a placeholder child and the content child. onCreateView places the
 * superclass view in the content container, and onViewCreated then looks up the animator and
 * starts on the placeholder.
 */
package com.solnenix.jalvazo.ui;

import app.util.BuildUtils;
import app.util.ViewUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;
import com.solnenix.jalvazo.R;

/**
 * Child index 0 of the animator is the placeholder and index 1 is the content; the two show
 * methods depend on that order in fragment_animated.
 */
public class AnimatedFragment extends BasePreferenceFragment {
  /**
   * Stays null until onViewCreated runs, so the show methods only reach an animator after the view
   * exists.
   */
  private ViewAnimator animator;

  /**
   * Subclasses can override this to wrap or reorder the content; the default simply appends it to
   * the container.
   */
  protected void addContentView(LayoutInflater inflater, ViewGroup container, View content) {
    container.addView(content);
  }

  protected void showContent() {
    ViewUtils.setDisplayedChildIfChanged(this.animator, 1);
  }

  protected void showPlaceholder() {
    ViewUtils.setDisplayedChildIfChanged(this.animator, 0);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_animated, container, false);
    // The superclass view is inflated against the inner container rather than the fragment's own
    // container, so that its layout params fit the place where it is attached.
    ViewGroup contentContainer = BuildUtils.requireNonNull(view.findViewById(R.id.fragment_content_container));
    addContentView(
        inflater,
        contentContainer,
        BuildUtils.requireNonNull(
            super.onCreateView(inflater, contentContainer, savedInstanceState)));
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    animator = view.findViewById(R.id.fragment_animator);
    // Each newly created view starts on the placeholder until a subclass calls showContent.
    showPlaceholder();
  }
}
