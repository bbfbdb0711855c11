/*
 * Lets countries and genres be listed by the same code, which needs only a title and an optional
 * artwork.
 */
package com.solnenix.jalvazo.model.web.radio;

/**
 * A row of a radio directory list (a country or a genre): a title and an artwork URL.
 */
public interface RadioListItem {

    String getName();

    /** Artwork URL, or null when the directory has none. */
    String getArtwork();
}
