/*
 * An IOException with a fixed message, so it passes through ordinary I/O error handling.
 */
package com.solnenix.jalvazo.client;

import java.io.IOException;

/**
 * Thrown when a response carries no content to decode.
 */
public class NoContentException extends IOException {

    public NoContentException() {
        super("No content");
    }
}
