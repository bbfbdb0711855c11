/*
 * Lists a Gmail account's labels as folders. sync validates the OAuth token, refreshing it if
 * needed and passing the new access token to an optional listener, then builds the Gmail client
 * and makes a profile request to confirm the connection. listFolders runs sync first if no client
 * exists yet and fetches the labels. It keeps the visible system labels INBOX, STARRED and
 * IMPORTANT and every user label not marked hidden. It returns the system ones first, in that
 * fixed order, followed by the user labels in server order.
 */
package app.mail.folders;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;

import session.AccountSession;
import oauth.GoogleOAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class GmailFolderHelper implements RemoteFolderHelper {

    /**
     * Null until sync succeeds; listFolders uses this to decide whether sync must run first.
     */
    private com.google.api.services.gmail.Gmail gmailService;

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final AccountSession tokenListener;

    /**
     * Not final because a refresh in sync replaces it, while the refresh token stays fixed.
     */
    private String accessToken;

    GmailFolderHelper(Context context, String clientId, String clientSecret, String accessToken, String refreshToken,
                      @Nullable AccountSession tokenListener) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenListener = tokenListener;
    }

    @Override
    public void sync() throws Exception {
        final OAuth2TokenValidator.ValidationResult result = OAuth2TokenValidator.validateAndRefresh(context,
                GoogleOAuth.AUTH_V2_URI, clientId, clientSecret, new OAuth2Token(accessToken, refreshToken));

        // A validation error is rethrown as is, so no client gets built and gmailService keeps its
        // earlier value, null on a first call.
        if (result.getError() != null) {
            throw result.getError();
        } else if (result.isRefreshed()) {
            this.accessToken = ((OAuth2Token) result.getToken()).getAccessToken();
            if (tokenListener != null) {
                // The listener receives the refreshed access token together with the unchanged
                // refresh token.
                tokenListener.updateTokens(accessToken, refreshToken);
            }
        }

        // jsonFactory holds the NetHttpTransport and transport holds the GsonFactory; the builders
        // below receive each in that role.
        final com.google.api.client.http.javanet.NetHttpTransport jsonFactory = new com.google.api.client.http.javanet.NetHttpTransport();
        final com.google.api.client.json.gson.GsonFactory transport = new com.google.api.client.json.gson.GsonFactory();

        final GoogleCredential credential = new GoogleCredential.Builder().setJsonFactory(transport)
                .setTransport(jsonFactory)
                .setClientSecrets(clientId, clientSecret)
                .build();

        credential.setAccessToken(accessToken);
        credential.setRefreshToken(refreshToken);

        gmailService = new com.google.api.services.gmail.Gmail.Builder(
                jsonFactory,
                transport,
                credential
        ).setApplicationName(context.getString(R.string.app_name)).build();

        // Fetches the authenticated user's profile only to prove the credential works; the body is
        // discarded by closing the stream, and a failed request surfaces as an exception from
        // sync.
        gmailService.users().getProfile("me").executeAsInputStream().close();
    }

    @Override
    public List listFolders() throws IOException {
        if (gmailService == null) {
            try {
                sync();
            } catch (Exception e) {
                // Any failure in sync, including a token validation error, reaches the caller as
                // an IOException wrapping the cause.
                throw new IOException(e);
            }
        }

        final ListLabelsResponse labelsResponse = gmailService.users().labels().list("me").execute();
        final List<Label> labels = labelsResponse.getLabels();

        // Preventing NPE.
        if (labels == null || labels.isEmpty()) {
            // When the response has no labels at all, a single IMPORTANT folder is returned
            // instead of an empty list.
            return new ArrayList() {{
                add(new RemoteFolder("IMPORTANT", "Important"));
            }};
        }

        final int size = labels.size();
        final List<RemoteFolder> userFolders = new ArrayList<>(size);
        final List<RemoteFolder> systemFolders = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            final Label label = labels.get(i);
            switch (label.getType()) {
                case "system": {
                    // We only want the system labels that are marked to be shown in the labels list
                    if ("labelShow".equals(label.getLabelListVisibility())) {
                        switch (label.getId()) {
                            case "STARRED":
                            case "IMPORTANT":
                            case "INBOX":
                                systemFolders.add(new RemoteFolder(label.getId(), label.getName()));
                                break;
                            default:
                                // Simply ignore
                        }
                    }
                }
                break;
                case "user": {
                    // We only want the user labels that are not specifically hidden
                    if (!"labelHide".equals(label.getLabelListVisibility())) {
                        userFolders.add(new RemoteFolder(label.getId(), label.getName()));
                    }
                }
                break;
                default:
                    // Other label types are ignored
            }
        }

        // Orders INBOX before STARRED before IMPORTANT; for example STARRED against IMPORTANT
        // reaches the STARRED branch and returns -1. Only these three ids are ever added to this
        // list, so the final return 0 covers no case that occurs.
        Collections.sort(systemFolders, new Comparator<RemoteFolder>() {
            @Override
            public int compare(RemoteFolder folder1, RemoteFolder folder2) {
                final String id1 = folder1.getId();
                final String id2 = folder2.getId();

                if (id1.equals(id2)) {
                    return 0;
                }

                if ("INBOX".equals(id1)) {
                    return -1;
                } else if ("INBOX".equals(id2)) {
                    return 1;
                } else if ("STARRED".equals(id1)) {
                    return "INBOX".equals(id2) ? 1 : -1;
                } else if ("STARRED".equals(id2)) {
                    return "INBOX".equals(id1) ? -1 : 1;
                } else if ("IMPORTANT".equals(id1)) {
                    return "INBOX".equals(id2) || "STARRED".equals(id2) ? 1 : -1;
                } else if ("IMPORTANT".equals(id2)) {
                    return "INBOX".equals(id1) || "STARRED".equals(id1) ? -1 : 1;
                }

                return 0;
            }
        });

        final List<RemoteFolder> toReturn = new ArrayList<>(userFolders.size() + systemFolders.size());
        toReturn.addAll(systemFolders);
        toReturn.addAll(userFolders);

        return toReturn;
    }
}
