/*
 * Plain mutable holder for one list row. Every field starts at its Java default except type.
 */
package settings;

/**
 * One row of a settings-style list: a section title, or an item with a title and a URL. A service
 * item's URL names a service rather than a page.
 */
public class SettingsItem {

    public enum ItemType {
        TITLE,
        ITEM
    }

    /**
     * Defaulting to ITEM means a row built without calling setType is never a section title.
     */
    private ItemType type = ItemType.ITEM;
    private String title;
    private String url;
    private boolean service;

    public ItemType getType() {
        return type;
    }

    public void setType(final ItemType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public boolean isService() {
        return service;
    }

    public void setService(final boolean service) {
        this.service = service;
    }
}
