package com.solnenix.jalvazo.client.oauth;

/**
 * OAuth Exception class.
 */
public final class OAuthException extends Exception
{
    /**
     * Stored separately so getErrorMessage returns exactly what the constructor received,
     * including null.
     */
    private final String message;

    public OAuthException(String message)
    {
        super(message);
        this.message = message;
    }

    public OAuthException(String message, Throwable throwable)
    {
        super(message, throwable);
        this.message = message;
    }

    /**
     * Gets the error message set on creation.
     *
     * @return the error message set on creation.
     */
    public String getErrorMessage()
    {
        return message;
    }
}
