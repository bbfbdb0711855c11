/*
 * Checks, case-sensitively, whether the params' authorization URL contains the given substring.
 */
package app.util;

import com.solnenix.jalvazo.client.oauth2.OAuth2Params;

public abstract class OAuth2Utils {
  public static boolean isAuthorizationUrlContaining(OAuth2Params params, String string) {
    return params.getAuthorizationUrl().contains(string);
  }
}
