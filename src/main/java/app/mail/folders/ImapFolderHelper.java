/*
 * Checks and lists folders on an IMAP account with JavaMail. The constructor fixes the protocol,
 * imaps when the setting uses SSL and imap otherwise, and builds the session properties once. sync
 * and listFolders each open a fresh session and store with the stored email and password. Each
 * closes the store in a finally block whether or not its work succeeds.
 */
package app.mail.folders;

import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

final class ImapFolderHelper implements RemoteFolderHelper {
    private final String protocol;
    private final Properties mailProperties;
    private final SMTPCredentialSetting settings;

    ImapFolderHelper(SMTPCredentialSetting settings) {
        this.settings = settings;
        this.protocol = settings.getUseSSL() ? "imaps" : "imap";

        mailProperties = new Properties();
        mailProperties.put("mail.smtp.starttls.enable", "true");
        mailProperties.put("mail.smtp.host", settings.getHostname());
        mailProperties.put("mail.smtp.port", settings.getPort());
        mailProperties.put("mail.smtp.auth", "true");
        mailProperties.put("mail.smtp.timeout", 15000);
        // The store protocol key matches the chosen protocol, and getStore below asks for the same
        // name.
        mailProperties.put("mail.store.protocol", protocol);
        mailProperties.put("mail.imap.starttls.enable", "true");
    }

    @Override
    public void sync() throws NoSuchProviderException, MessagingException {
        // Each call creates a new session from the shared properties; the authenticator answers
        // with the same email and password that are passed to connect.
        final Session session = Session.getInstance(mailProperties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(settings.getEmail(), settings.getPassword());
            }
        });

        final Store store = session.getStore(protocol);
        try {
            // Connecting is the whole check; a bad host or login throws MessagingException out of
            // sync after the store is closed.
            store.connect(settings.getHostname(), settings.getPort(), settings.getEmail(), settings.getPassword());
        } finally {
            store.close();
        }
    }

    @Override
    public List listFolders() throws MessagingException {
        final Session session = Session.getInstance(mailProperties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(settings.getEmail(), settings.getPassword());
            }
        });

        final Store store = session.getStore(protocol);
        try {
            store.connect(settings.getHostname(), settings.getPort(), settings.getEmail(), settings.getPassword());

            final Folder def_folder = store.getDefaultFolder();
            if (def_folder == null) {
                return new ArrayList(); // Empty list, no folders found
            }

            // The "*" pattern matches folders at every level of the hierarchy below the default
            // folder, not only its direct children.
            final Folder[] folders = def_folder.list("*");
            if (folders == null) {
                return new ArrayList(); // Empty list, no folders found
            }

            final List<RemoteFolder> toReturn = new ArrayList<>(folders.length);

            for (int i = 0 ; i < folders.length ; i++) {
                final Folder folder = folders[i];
                // The full name, which includes any parent folders, becomes the id, and the short
                // name becomes the name.
                toReturn.add(new RemoteFolder(folder.getFullName(), folder.getName()));
            }

            return toReturn;
        } finally {
            store.close();
        }
    }
}
