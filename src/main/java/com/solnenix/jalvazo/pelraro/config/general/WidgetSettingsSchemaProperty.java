/*
 * Describes one property of a widget settings schema. It adds a format, a default value, item and
 * numeric limits, an item schema and allowed values to the base fields. Values arrive through the
 * base class's reflective put, keyed by the serialized names. Nested item schemas make the type
 * recursive, and the copy constructor, equals and hashCode all descend into mItems. getFormat
 * turns unknown formats into "NULL" without logging.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of a widget settings JSON schema.
 */
public final class WidgetSettingsSchemaProperty extends BaseSchema {

  private static final String FORMAT = "format";
  private static final String DEFAULT = "default";
  private static final String UNIQUE_ITEMS = "uniqueItems";
  private static final String MIN_ITEMS = "minItems";
  private static final String MAX_ITEMS = "maxItems";
  private static final String MINIMUM = "minimum";
  private static final String MAXIMUM = "maximum";
  public static final String ITEMS = "items";
  private static final String ENUM = "enum";
  public static final String EXTRAS = "extras";

  @SerializedName(FORMAT) private String mFormat;
  @SerializedName(DEFAULT) private Object mDefaultValue;

  /* Constraints */
  @SerializedName(UNIQUE_ITEMS) private boolean mUniqueItems;
  /**
   * Integer rather than int, so a limit that was never set stays null and can be told apart from
   * 0.
   */
  @SerializedName(MIN_ITEMS) private Integer mMinItems;
  @SerializedName(MAX_ITEMS) private Integer mMaxItems;
  @SerializedName(MINIMUM) private Integer mMinimum;
  @SerializedName(MAXIMUM) private Integer mMaximum;

  // schema of array items
  @SerializedName(ITEMS) private WidgetSettingsSchemaProperty mItems;

  // allowed values
  @SerializedName(ENUM) private List<Object> mEnum;

  protected WidgetSettingsSchemaProperty() {
  }

  /**
   * Copies mItems recursively and gives mEnum a new list. The list elements and mDefaultValue are
   * still shared with the source.
   */
  protected WidgetSettingsSchemaProperty(WidgetSettingsSchemaProperty property) {
    super(property);

    mFormat = property.mFormat;
    mDefaultValue = property.mDefaultValue;
    mUniqueItems = property.mUniqueItems;
    mMinItems = property.mMinItems;
    mMaxItems = property.mMaxItems;
    mMinimum = property.mMinimum;
    mMaximum = property.mMaximum;
    // The recursion ends when an item schema has no items of its own.
    mItems = (property.mItems != null) ? new WidgetSettingsSchemaProperty(property.mItems) : null;
    mEnum = (property.mEnum != null) ? new ArrayList<>(property.mEnum) : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Checks the exact class before the base comparison, then compares every field of its own. The
    // mItems comparison recurses into nested item schemas.
    if (o == null || WidgetSettingsSchemaProperty.class != o.getClass()) return false;
    if (!super.equals(o)) return false;

    final WidgetSettingsSchemaProperty that = (WidgetSettingsSchemaProperty) o;

    if (mUniqueItems != that.mUniqueItems) return false;
    if (mFormat != null ? !mFormat.equals(that.mFormat) : that.mFormat != null) return false;
    if (mDefaultValue != null ? !mDefaultValue.equals(that.mDefaultValue) : that.mDefaultValue != null) return false;
    if (mMinItems != null ? !mMinItems.equals(that.mMinItems) : that.mMinItems != null) return false;
    if (mMaxItems != null ? !mMaxItems.equals(that.mMaxItems) : that.mMaxItems != null) return false;
    if (mMinimum != null ? !mMinimum.equals(that.mMinimum) : that.mMinimum != null) return false;
    if (mMaximum != null ? !mMaximum.equals(that.mMaximum) : that.mMaximum != null) return false;
    if (mItems != null ? !mItems.equals(that.mItems) : that.mItems != null) return false;
    return mEnum != null ? mEnum.equals(that.mEnum) : that.mEnum == null;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (mFormat != null ? mFormat.hashCode() : 0);
    result = 31 * result + (mDefaultValue != null ? mDefaultValue.hashCode() : 0);
    // The boolean adds 1 or 0, while the base hash uses 1231 or 1237. Either way, equal objects
    // hash alike.
    result = 31 * result + (mUniqueItems ? 1 : 0);
    result = 31 * result + (mMinItems != null ? mMinItems.hashCode() : 0);
    result = 31 * result + (mMaxItems != null ? mMaxItems.hashCode() : 0);
    result = 31 * result + (mMinimum != null ? mMinimum.hashCode() : 0);
    result = 31 * result + (mMaximum != null ? mMaximum.hashCode() : 0);
    result = 31 * result + (mItems != null ? mItems.hashCode() : 0);
    result = 31 * result + (mEnum != null ? mEnum.hashCode() : 0);
    return result;
  }

  /** Returns default property. */
  public Object getDefaultValue() {
    return mDefaultValue;
  }

  /** Returns enum property. */
  public List<Object> getEnum() {
    return mEnum;
  }

  /**
   * Returns the format of the element if it is a known one, otherwise "NULL".
   */
  public String getFormat() {
    String format = mFormat;
    // Null or empty gives "NULL".
    if (TextUtils.isEmpty(mFormat)) {
      return "NULL";
    }

    switch (format) {
      case "city":
      case "date":
      case "mail_folder":
      case "sound":
      case "stock":
      case "text":
      case "time":
      case "timer":
      case "timezone":
      case "widget_name":
        // expected result
        break;

      // Unlike getType, no warning is logged here; for example "color" simply becomes "NULL".
      default:
        // unexpected/unhandled value
        format = "NULL";
    }

    return format;
  }

  public WidgetSettingsSchemaProperty getItems() {
    return mItems;
  }

  /** Returns maxItems property. */
  public Integer getMaxItems() {
    return mMaxItems;
  }

  /** Returns maximum property. */
  public Integer getMaximum() {
    return mMaximum;
  }

  /** Returns minItems property. */
  public Integer getMinItems() {
    return mMinItems;
  }

  /** Returns minimum property. */
  public Integer getMinimum() {
    return mMinimum;
  }

  /** Returns uniqueItems property. */
  public boolean isUniqueItems() {
    return mUniqueItems;
  }

  protected void setFormat(String format) {
    this.mFormat = format;
  }

  @Override
  public String toString() {
    return "WidgetSettingsSchemaProperty{" +
        "mFormat='" + mFormat + '\'' +
        ", mDefaultValue=" + mDefaultValue +
        ", mUniqueItems=" + mUniqueItems +
        ", mMinItems=" + mMinItems +
        ", mMaxItems=" + mMaxItems +
        ", mMinimum=" + mMinimum +
        ", mMaximum=" + mMaximum +
        ", mItems=" + mItems +
        ", mEnum=" + mEnum +
        '}';
  }
}
