/*
 * GitHub OAuth authorize endpoint; its host comes from the jalvazo.github.url system property when
 * set.
 */
package oauth;

import android.net.Uri;

public abstract class GithubOAuth {
	public static final Uri AUTH_URI = Uri.parse(System.getProperty("jalvazo.github.url", "https://github.com") + "/login/oauth/authorize");

}
