/*
 * Contract for an item shown as a full image page. The secondary resource is a nullable Integer.
 */
package model;

/**
 * An entry shown as a full image page: the primary drawable when there is one, else the secondary.
 */
public interface OverlayImageItem {

    boolean hasPrimaryDrawable();

    int getPrimaryDrawableRes();

    Integer getSecondaryDrawableRes();
}
