/*
 * Top-level settings schema that adds the "$schema" string to the base fields. That string is set
 * through the reflective put like any other key, or by the package constructor together with an
 * id. Equality and the hash cover the base fields plus this value.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import com.google.gson.annotations.SerializedName;

public final class WidgetSettingsSchema extends BaseSchema {

  private static final String SCHEMA = "$schema";

  @SerializedName(SCHEMA)
  private String mSchema;

  WidgetSettingsSchema() {
  }

  public WidgetSettingsSchema(WidgetSettingsSchema schema) {
    super(schema);

    mSchema = schema.mSchema;
  }

  /**
   * Sets the id and the schema on the fields only; nothing is added to the map entries, so the map
   * stays empty.
   */
  WidgetSettingsSchema(String id, String schema) {
    mSchema = schema;

    setId(id);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!super.equals(o)) return false;
    if(WidgetSettingsSchema.class != o.getClass()) return false;

    final WidgetSettingsSchema rhs = (WidgetSettingsSchema) o;
    if (!super.equals(rhs)) {
      return false;
    }

    if (mSchema == null) {
      if (rhs.mSchema != null)
        return false;
    }
    else if (!mSchema.equals(rhs.mSchema)) {
      return false;
    }

    return true;
  }

  /**
   * Extends the base hash with mSchema, matching the extra comparison in equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((mSchema == null) ? 0 : mSchema.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "mSchema: " + mSchema + ", " + super.toString();
  }
}
