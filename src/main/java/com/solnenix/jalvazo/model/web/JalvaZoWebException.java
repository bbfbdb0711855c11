/*
 * Checked exception carrying a WebError; no message is passed to the superclass, so getMessage
 * returns null.
 */
package com.solnenix.jalvazo.model.web;

public class JalvaZoWebException extends Exception {

    private WebError error;

    public JalvaZoWebException(WebError error) {
        this.error = error;
    }

    public WebError getError() {
        return error;
    }
}
