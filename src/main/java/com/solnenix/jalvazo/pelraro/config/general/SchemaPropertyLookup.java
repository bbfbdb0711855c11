/*
 * Static helpers that search a settings schema's property map and return the matching map entry,
 * so the caller gets both the property key and its schema. Each method tolerates a null schema or
 * a null property map by returning null, scans entries in the map's own iteration order and stops
 * at the first match. Lookups can go by key, by the property's object class, or, for array
 * properties, by the object class of their items.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import java.util.Map;

public abstract class SchemaPropertyLookup
{
	/**
	 * Linear scan comparing each entry key to key. Map keys are unique, so at most one entry can
	 * match. When the map has entries, key must not be null, because it is the receiver of equals.
	 */
	public static Map.Entry<String, WidgetSettingsSchemaProperty> findPropertyByKey(final WidgetSettingsSchema schema,
	                                                                                final String key)
	{
		if (schema != null)
		{
			final Map<String, WidgetSettingsSchemaProperty> properties = schema.getProperties();
			if (properties != null)
			{
				for (final Map.Entry<String, WidgetSettingsSchemaProperty> entry : properties.entrySet())
				{
					if (key.equals(entry.getKey()))
					{
						return entry;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first entry whose property object class equals objectClass. If several
	 * properties share one class, the map's iteration order decides which entry is returned. When
	 * entries exist, objectClass must not be null.
	 */
	public static Map.Entry<String, WidgetSettingsSchemaProperty> findPropertyByObjectClass(
			final WidgetSettingsSchema schema, final String objectClass)
	{
		if (schema != null)
		{
			final Map<String, WidgetSettingsSchemaProperty> properties = schema.getProperties();
			if (properties != null)
			{
				for (final Map.Entry<String, WidgetSettingsSchemaProperty> entry : properties.entrySet())
				{
					if (objectClass.equals(entry.getValue().getObjectClass()))
					{
						return entry;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Finds property entry of array property. Either by array objects' (items) objectClass or
	 * by array's objectClass itself (if not set)
	 */
	public static Map.Entry<String, WidgetSettingsSchemaProperty> findPropertyByArrayItemClass(
			final WidgetSettingsSchema schema, final String objectClass)
	{
		if (schema == null)
		{
			return null;
		}

		final Map<String, WidgetSettingsSchemaProperty> properties = schema.getProperties();
		if (properties == null)
		{
			return null;
		}

		for (final Map.Entry<String, WidgetSettingsSchemaProperty> entry : properties.entrySet())
		{
			final WidgetSettingsSchemaProperty propertySchema = entry.getValue();
			// Only properties typed "array" are considered; every other type is skipped, even if
			// its object class would match.
			if (!"array".equals(propertySchema.getType()))
			{
				continue;
			}
			final BaseSchema itemsSchema = propertySchema.getItems();
			if (itemsSchema != null)
			{
				final String itemsObjectClass = itemsSchema.getObjectClass();
				// A set items object class is the only thing that decides. For example, with items
				// class "x", array class "y" and query "y", the property is skipped.
				if (itemsObjectClass != null)
				{
					if (itemsObjectClass.equals(objectClass))
					{
						return entry;
					}
					continue;
				}
			}
			// Fallback, reached only when there is no items schema or it has no object class:
			// match on the array property's own object class.
			if (!objectClass.equals(propertySchema.getObjectClass()))
			{
				continue;
			}
			return entry;
		}
		return null;
	}
}
