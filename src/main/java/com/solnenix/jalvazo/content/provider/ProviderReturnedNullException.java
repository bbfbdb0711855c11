package com.solnenix.jalvazo.content.provider;

/**
 * A checked exception that carries only a message, with no cause.
 */
public class ProviderReturnedNullException extends Exception {

    /**
     * Creates new exception object.
     *
     * @param message Exception message.
     */
    public ProviderReturnedNullException(final String message) {
        super(message);
    }
}
