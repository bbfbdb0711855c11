/*
 * Google OAuth authorization endpoints, v1 and v2. Both are built once from a host read from the
 * jalvazo.google.accounts.url system property when set.
 */
package oauth;

import android.net.Uri;

public abstract class GoogleOAuth {
	public static final Uri AUTH_URI = Uri.parse(System.getProperty("jalvazo.google.accounts.url", "https://accounts.google.com") + "/o/oauth2/auth");
	public static final Uri AUTH_V2_URI = Uri.parse(System.getProperty("jalvazo.google.accounts.url", "https://accounts.google.com") + "/o/oauth2/v2/auth");

}
