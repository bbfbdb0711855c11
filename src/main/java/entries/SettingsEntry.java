/*
 * Mutable entry that serves both the icon grid (IconItem) and the image pager (OverlayImageItem)
 * from the same fields. enabled decides isActive. isActive together with activeImage decides
 * whether a primary drawable exists, and the plain image is always offered as the secondary one.
 */
package entries;

import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsFragment;

import model.OverlayImageItem;
import models.IconItem;

/**
 * A settings page of the device screen: an icon in the grid and an image in the pager. The active
 * image is shown while the entry is enabled, the plain image otherwise.
 */
public abstract class SettingsEntry implements IconItem, OverlayImageItem {
    private String title;
    private int icon;
    /**
     * Boxed so an image that was never set stays null; the setters take an int.
     */
    private Integer image;
    private Integer activeImage;
    /**
     * null counts as not enabled, the same as false.
     */
    private Boolean enabled;
    private DeviceWidgetsFragment.SettingsType type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setActiveImage(int activeImage) {
        this.activeImage = activeImage;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public DeviceWidgetsFragment.SettingsType getType() {
        return type;
    }

    public void setType(DeviceWidgetsFragment.SettingsType type) {
        this.type = type;
    }

    @Override
    public boolean isActive() {
        return Boolean.TRUE.equals(enabled);
    }

    @Override
    public int getIconRes() {
        return icon;
    }

    @Override
    public Integer getInactiveIconRes() {
        // There is no separate inactive icon; this is always null.
        return null;
    }

    @Override
    public boolean hasPrimaryDrawable() {
        // getPrimaryDrawableRes unboxes activeImage, so it may be called only when this returns
        // true; e.g. enabled but activeImage never set gives false.
        return isActive() && activeImage != null;
    }

    @Override
    public int getPrimaryDrawableRes() {
        // Throws NullPointerException if activeImage was never set.
        return activeImage;
    }

    @Override
    public Integer getSecondaryDrawableRes() {
        // null if setImage was never called.
        return image;
    }
}
