/*
 * Resolves the resource id to its string once, when the span is constructed, and hands it to
 * URLSpan as the link address.
 */
package spans;

import android.content.Context;
import android.text.style.URLSpan;

/**
 * A link span whose address is a string resource; a tap opens it in the browser.
 */
public class LinkClickableSpan extends URLSpan {

    public LinkClickableSpan(final Context context, final int urlResId) {
        super(context.getString(urlResId));
    }
}
