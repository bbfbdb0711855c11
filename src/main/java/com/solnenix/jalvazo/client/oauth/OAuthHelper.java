/*
 * Declares an abstract class with no members, so it has no behavior of its own.
 */
package com.solnenix.jalvazo.client.oauth;

public abstract class OAuthHelper
{
}
