/*
 * Describes one settings entry with an id, a title, a visibility and an optional list of child
 * descriptors, filled from JSON fields or built directly inside the package. The processed title
 * and processed visibility are separate values set inside the package. They are carried by copying
 * and parceling but ignored by equals and hashCode. Parceling writes and reads six values in one
 * fixed order, and the children go through CREATOR recursively. The copy constructor copies the
 * whole tree, so one copy can change without touching the other.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of a settings entry; its options hold nested descriptors, forming a tree.
 */
public final class WidgetSettingsDescriptor implements Parcelable, GsonSerializable {

  private static final String TAG = "WidgetSettingsDescriptor";

  public static final String VISIBILITY_GONE = "gone";
  public static final String VISIBILITY_VISIBLE = "visible";

  private static final String ID = "id";
  private static final String TITLE = "title";
  private static final String VISIBILITY = "visibility";
  private static final String OPTIONS = "options";

  @SerializedName(ID)
  private String mId;
  @SerializedName(TITLE)
  private String mTitle;
  @SerializedName(VISIBILITY)
  private String mVisibility;
  @SerializedName(OPTIONS)
  private List<WidgetSettingsDescriptor> mOptions;
  /**
   * Derived values set through the package-private setters; equals and hashCode leave them out.
   */
  private String mTitleProcessed;
  private String mVisibilityProcessed;

  private WidgetSettingsDescriptor() {
  }

  /**
   * Must read in exactly the order writeToParcel writes: id, title, visibility, options, processed
   * title, processed visibility. Any mismatch would shift every later value.
   */
  private WidgetSettingsDescriptor(final Parcel parcel) {
    mId = parcel.readString();
    mTitle = parcel.readString();
    mVisibility = parcel.readString();
    // Each child is rebuilt by CREATOR, which calls this constructor again for every nested level.
    mOptions = parcel.createTypedArrayList(CREATOR);
    mTitleProcessed = parcel.readString();
    mVisibilityProcessed = parcel.readString();
  }

  /** Creates a descriptor with the given id and title. */
  WidgetSettingsDescriptor(final String id, final String title) {
    mId = id;
    mTitle = title;
  }

  public WidgetSettingsDescriptor(final WidgetSettingsDescriptor descriptor) {
    mId = descriptor.mId;
    mTitle = descriptor.mTitle;
    mVisibility = descriptor.mVisibility;
    mOptions = deepCopyOptions(descriptor.mOptions);
    mTitleProcessed = descriptor.mTitleProcessed;
    mVisibilityProcessed = descriptor.mVisibilityProcessed;
  }

  /**
   * Builds a new list of copies, recursing through each child's copy constructor. Null elements
   * stay null, and a null list stays null.
   */
  private static List<WidgetSettingsDescriptor> deepCopyOptions(
      final List<WidgetSettingsDescriptor> options) {
    if (options == null) {
      return null;
    }

    final List<WidgetSettingsDescriptor> result = new ArrayList<>(options.size());
    for (final WidgetSettingsDescriptor option : options) {
      result.add(option == null ? null : new WidgetSettingsDescriptor(option));
    }
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Requires the exact class. The processed title and visibility are not compared, so
    // descriptors that differ only there count as equal.
    if (o == null || WidgetSettingsDescriptor.class != o.getClass()) return false;

    final WidgetSettingsDescriptor that = (WidgetSettingsDescriptor) o;

    if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
    if (mOptions != null ? !mOptions.equals(that.mOptions) : that.mOptions != null) return false;
    if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
    if (mVisibility != null ? !mVisibility.equals(that.mVisibility) : that.mVisibility != null) return false;

    return true;
  }

  /** Returns object identifier. */
  public String getId() {
    return mId;
  }

  /** Returns nested options or {@code null} if object does not have any options */
  public List<WidgetSettingsDescriptor> getOptions() {
    return mOptions;
  }

  /** Returns title */
  public String getTitle() {
    return mTitle;
  }

  public String getTitleProcessed() {
    return mTitleProcessed;
  }

  void setTitleProcessed(String titleProcessed) {
    mTitleProcessed = titleProcessed;
  }

  /** Returns visibility */
  public String getVisibility() {
    return mVisibility;
  }

  public String getVisibilityProcessed() {
    String visibility = mVisibilityProcessed;
    // Null or empty falls back to "visible".
    if (TextUtils.isEmpty(mVisibilityProcessed)) {
      visibility = VISIBILITY_VISIBLE;
    } else {
      switch (visibility) {
        case VISIBILITY_GONE:
        case VISIBILITY_VISIBLE:
          // expected constant results
          break;

        // Any other value, for example "hidden", is logged and replaced by "visible", so callers
        // only see the two constants.
        default:
          // unexpected results
          Logger.warn(TAG, "getVisibilityProcessed() Unexpected visibility constant: " + visibility);
          visibility = VISIBILITY_VISIBLE;
      }
    }

    return visibility;
  }

  void setVisibilityProcessed(String visibilityProcessed) {
    mVisibilityProcessed = visibilityProcessed;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts at 0 and hashes the same four fields that equals compares, keeping the two
    // consistent.
    int result = 0;
    result = prime * result
        + ((mId == null) ? 0 : mId.hashCode());
    result = prime * result
        + ((mTitle == null) ? 0 : mTitle.hashCode());
    result = prime * result
        + ((mVisibility == null) ? 0 : mVisibility.hashCode());
    result = prime * result
        + ((mOptions == null) ? 0 : mOptions.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "WidgetSettingsDescriptor{" +
        "mId='" + mId + '\'' +
        ", mTitle='" + mTitle + '\'' +
        ", mVisibility='" + mVisibility + '\'' +
        ", mOptions=" + mOptions +
        ", mTitleProcessed='" + mTitleProcessed + '\'' +
        ", mVisibilityProcessed='" + mVisibilityProcessed + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The write order here must match the read order in the Parcel constructor.
    dest.writeString(mId);
    dest.writeString(mTitle);
    dest.writeString(mVisibility);
    dest.writeTypedList(mOptions);
    dest.writeString(mTitleProcessed);
    dest.writeString(mVisibilityProcessed);
  }

  public static final Parcelable.Creator<WidgetSettingsDescriptor> CREATOR = new Parcelable.Creator<WidgetSettingsDescriptor>() {
    @Override
    public WidgetSettingsDescriptor createFromParcel(final Parcel source) {
      return new WidgetSettingsDescriptor(source);
    }

    @Override
    public WidgetSettingsDescriptor[] newArray(final int size) {
      return new WidgetSettingsDescriptor[size];
    }
  };
}
