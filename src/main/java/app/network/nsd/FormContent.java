/*
 * Wraps a data object as URL-encoded HTTP content, labeled application/x-www-form-urlencoded
 * unless the caller asks for multipart.
 */
package app.network.nsd;

import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.UrlEncodedContent;

public final class FormContent extends UrlEncodedContent {

    public FormContent(Object data, boolean multipart) {
        super(data);
        if (!multipart) {
            setMediaType(new HttpMediaType("application/x-www-form-urlencoded"));
        }
    }
}
