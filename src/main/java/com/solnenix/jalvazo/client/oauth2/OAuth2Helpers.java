package com.solnenix.jalvazo.client.oauth2;

/**
 * Empty abstract class with no members, so it cannot be instantiated directly.
 */
public abstract class OAuth2Helpers {

}
