/*
 * Picks the folder helper for a logged-in mail setting. IMAP settings get the IMAP helper, and
 * Gmail settings get the Gmail helper after their token arguments are checked. Any other service
 * is logged and also gets the IMAP helper.
 */
package app.mail.folders;

import util.Logger;

import session.AccountSession;

import android.content.Context;
import android.text.TextUtils;

import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialSetting;

public abstract class RemoteFolderHelperFactory {
    public static RemoteFolderHelper createHelper(Context context, SMTPCredentialSetting setting,
                                                  String googleClientId, String googleClientSecret,
                                                  String googleAccessToken, String googleRefreshToken,
                                                  @androidx.annotation.Nullable AccountSession tokenListener) {
        // A setting that is not logged in is rejected before its service type is looked at.
        if (!setting.isLoggedIn()) {
            throw new IllegalArgumentException("Setting is not logged in");
        }

        final SMTPCredentialSetting.MailService service = setting.getServiceAsEnum();
        switch (service) {
            case IMAP:
                return new ImapFolderHelper(setting);
            case GOOGLE_MAIL:
                // TextUtils.isEmpty treats null and the empty string alike. The setting's own
                // token is checked only here, while the helper is built from the googleAccessToken
                // argument, and the client secret is not checked at all.
                if (TextUtils.isEmpty(setting.getAccessToken())) {
                    throw new RuntimeException("setting.isLoggedIn(), but token is null or empty");
                } else if (TextUtils.isEmpty(googleClientId)) {
                    throw new IllegalArgumentException("clientId must not be null or empty for GMail");
                } else if (TextUtils.isEmpty(googleAccessToken)) {
                    throw new IllegalArgumentException("accessToken must not be null or empty for GMail");
                } else if (TextUtils.isEmpty(googleRefreshToken)) {
                    throw new IllegalArgumentException("refreshToken must not be null or empty for GMail");
                }

                return new GmailFolderHelper(context, googleClientId, googleClientSecret, googleAccessToken,
                        googleRefreshToken, tokenListener);
            default:
                // Falling back means an unexpected service type yields an IMAP helper built from
                // the same setting rather than an exception.
                Logger.warn("RemoteFolderHelperFactory", "Unhandled setting service type: '" + service + "'. Returning IMAP helper");
                return new ImapFolderHelper(setting);
        }
    }
}
