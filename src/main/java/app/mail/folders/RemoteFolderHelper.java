package app.mail.folders;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Common contract for the per-service helpers that check a mail account's connection and list its
 * folders.
 */
public interface RemoteFolderHelper {
    /**
     * This method will perform something simple in order to check if this helper is able to connect
     * to the specified service.
     */
    void sync() throws Exception;

    /**
     * This method will return all the folder (or labels) for the given AccountSetting
     */
    List listFolders() throws IOException, MessagingException;
}
