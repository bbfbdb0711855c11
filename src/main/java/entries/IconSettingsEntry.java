package entries;

/**
 * Settings entry of a device feature page, enabled once the device reports the feature.
 */
public class IconSettingsEntry extends SettingsEntry {
}
