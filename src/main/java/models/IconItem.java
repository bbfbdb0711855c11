/*
 * Contract for a titled icon entry. The inactive icon is a nullable Integer, so it may be absent.
 */
package models;

/**
 * An entry shown as a titled icon; an inactive entry shows its inactive icon, or its icon grayed.
 */
public interface IconItem {

    String getTitle();

    boolean isActive();

    int getIconRes();

    Integer getInactiveIconRes();
}
