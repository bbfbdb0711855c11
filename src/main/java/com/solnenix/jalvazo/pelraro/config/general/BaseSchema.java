/*
 * Holds a JSON schema node as a HashMap of raw entries and also copies recognised keys into typed
 * fields. Every insertion goes through put, including putAll and the copy constructor. put looks
 * up a field for the key by reflection, converts the value into it, and then stores the raw entry
 * in the map as well. The getters read only the fields, and getType and getObjectClass turn
 * unexpected values into fixed markers. equals and hashCode are built from the fields, not from
 * the map entries.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import util.Logger;
import app.util.ReflectionUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonArrayType;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Schema node that keeps its raw JSON entries in the map and mirrors known keys into fields. */
public abstract class BaseSchema extends HashMap<String, Object> implements GsonSerializable {

  private static final String TAG = "BaseSchema";

  private static final String ID = "id";
  private static final String TYPE = "type";
  private static final String CLASS = "class";
  private static final String PROPERTIES = "properties";
  private static final String REQUIRED = "required";

  static final String VALID_SCHEMA = "http://json-schema.org/draft-04/schema";

  @SerializedName(ID) private String mId;
  @SerializedName(TYPE) private String mType;
  @SerializedName(CLASS) private String mObjectClass;
  @SerializedName(REQUIRED) private boolean mRequired;
  @SerializedName(PROPERTIES)
  @GsonArrayType(value = {String.class, WidgetSettingsSchemaProperty.class})
  private Map<String, WidgetSettingsSchemaProperty> mProperties;

  protected BaseSchema() {
  }

  /**
   * Copies the raw entries through putAll, which fills the fields via put, and then overwrites the
   * fields from the source. Map values stay shared with the source; only mProperties is deep
   * copied.
   */
  protected BaseSchema(BaseSchema schema) {
    putAll(schema);

    mId = schema.mId;
    mType = schema.mType;
    mObjectClass = schema.mObjectClass;
    mRequired = schema.mRequired;
    mProperties = deepCopyProperties(schema.mProperties);
  }

  /**
   * Returns a new map with the same keys and a copy of each property made by the property copy
   * constructor, so editing the copy's properties does not reach the source. A null input gives
   * null.
   */
  private static Map<String, WidgetSettingsSchemaProperty> deepCopyProperties(
      final Map<String, WidgetSettingsSchemaProperty> properties) {
    if (properties == null) {
      return null;
    }

    final Map<String, WidgetSettingsSchemaProperty> result = new HashMap<>(properties.size());
    for (Entry<String, WidgetSettingsSchemaProperty> entry : properties.entrySet()) {
      result.put(entry.getKey(), new WidgetSettingsSchemaProperty(entry.getValue()));
    }
    return result;
  }

  @Override
  public Object put(String key, Object value) {
    try {
      // The lookup, setAccessible, the conversion or the assignment may throw. Any of these only
      // stops the field update, because the catch below falls through to super.put.
      final Field field = ReflectionUtils.findFieldByAnnotation(getClass(), key, false);
      field.setAccessible(true);
      field.set(this, GsonSerializableUtils.convertValue(field, field.getType(), field.getName(), value));
    } catch (Exception innerException) {
      // keys without a matching field are only kept in the map
    }

    // The raw entry is stored whether or not a field was set, and the previous map value is
    // returned, as HashMap.put does.
    return super.put(key, value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a WidgetSettingsSchema never equals a
    // WidgetSettingsSchemaProperty even when their base fields match. Map entries that have no
    // field are not compared.
    if (o == null || getClass() != o.getClass()) return false;
    return equals((BaseSchema) o);
  }

  /**
   * Compares id, properties, required, type and object class, with null equal only to null. It is
   * final, so subclasses call it rather than replace it.
   */
  protected final boolean equals(BaseSchema that) {
    if (this.mId == null) {
      if (that.mId != null)
        return false;
    } else if (!this.mId.equals(that.mId))
      return false;
    if (this.mProperties == null) {
      if (that.mProperties != null)
        return false;
    } else if (!this.mProperties.equals(that.mProperties))
      return false;
    if (this.mRequired != that.mRequired)
      return false;
    if (this.mType == null) {
      if (that.mType != null)
        return false;
    } else if (!this.mType.equals(that.mType))
      return false;
    if (this.mObjectClass == null) {
      if (that.mObjectClass != null)
        return false;
    } else if (!this.mObjectClass.equals(that.mObjectClass))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses id, properties, required and type but leaves out mObjectClass. Equal schemas still get
    // equal hashes, because equals compares that field too.
    result = prime * result + ((mId == null) ? 0 : mId.hashCode());
    result = prime * result + ((mProperties == null) ? 0 : mProperties.hashCode());
    result = prime * result + (mRequired ? 1231 : 1237);
    result = prime * result + ((mType == null) ? 0 : mType.hashCode());
    return result;
  }

  @Override
  public void putAll(Map<? extends String, ?> map) {
    // Sends each entry through put so the fields stay in step with the map, which a plain HashMap
    // copy would not guarantee.
    for (Entry<? extends String, ?> e : map.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  public String getId() {
    return mId;
  }

  protected void setId(String id) {
    mId = id;
  }

  public Map<String, WidgetSettingsSchemaProperty> getProperties() {
    return mProperties;
  }

  protected void setProperties(Map<String, WidgetSettingsSchemaProperty> properties) {
    mProperties = properties;
  }

  /**
   * Returns the type of the element if it is a known one, otherwise "NULL".
   */
  public String getType() {
    String type = mType;
    // TextUtils.isEmpty treats null and "" alike, so both give "NULL" without a warning.
    if (TextUtils.isEmpty(mType)) {
      return "NULL";
    }

    switch (type) {
      case "array":
      case "boolean":
      case "integer":
      case "object":
      case "string":
      case "NULL":
        // expected result
        break;

      // Any other value, for example "number", is logged with the id and reported as "NULL", so
      // callers only ever see the listed types.
      default:
        Logger.warn(TAG, String.format(Locale.US, "getType() unhandled Type = '%s', id = '%s' ", type, mId));
        type = "NULL";
        break;
    }

    return type;
  }

  protected void setType(String type) {
    mType = type;
  }

  /**
   * Returns the class of the element if it is a known one, "NULL" if it is empty, otherwise "UNKNOWN".
   */
  public String getObjectClass() {
    String type = mObjectClass;
    // Null or empty gives "NULL" without logging.
    if (TextUtils.isEmpty(mObjectClass)) {
      return "NULL";
    }

    switch (type) {
      case "alarm":
      case "alarms":
      case "appfigures_auth":
      case "appfigures_country":
      case "appfigures_product":
      case "appfigures_store":
      case "basic_auth":
      case "calendar":
      case "calendar_credentials":
      case "calendar_credentials2":
      case "device_flow":
      case "email_credentials":
      case "email_credentials2":
      case "email_credentials3":
      case "facebook_auth":
      case "fb_page":
      case "google_analytics_account_summary":
      case "google_analytics_credentials":
      case "google_analytics_credentials2":
      case "google_analytics_credentials3":
      case "jalvazo_geo_city":
      case "oauth2_auth":
      case "oauth2_auth_ext":
      case "radiostation":
      case "shopify_credentials":
      case "twitter_auth":
      case "twitter_user":
      case "woocommerce_auth":
      case "mail_folders":
      case "web_page":
      case "ga_goal":
        // expected result
        break;

      case "icon2":
      case "icon":
      case "NULL":
      case "UNKNOWN":
        // expected results
        break;

      // For example "foo" logs a warning with the id and yields "UNKNOWN".
      default:
        Logger.warn(TAG,
            String.format(Locale.US, "getObjectClass() unhandled Class = '%s', id = '%s' ", type, mId));
        type = "UNKNOWN";
        break;
    }

    return type;
  }

  public boolean isRequired() {
    return mRequired;
  }

  @Override
  public String toString() {
    return "BaseSchema{" +
        "mId='" + mId + '\'' +
        ", mType='" + mType + '\'' +
        ", mObjectClass='" + mObjectClass + '\'' +
        ", mRequired=" + mRequired +
        ", mProperties=" + mProperties +
        '}';
  }
}
