package entries;

/**
 * Settings entry of an integration page.
 */
public class DefaultSettingsEntry extends SettingsEntry {
}
