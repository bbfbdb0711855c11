/*
 * Gson model for opening a URL, with url and open_in_webview; the flag is a boxed Boolean, so it
 * is null rather than false when the key is absent.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

public class OpenUrlObj implements JsonModel {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    @SerializedName("open_in_webview")
    private Boolean openInWebview;

    public Boolean getOpenInWebview() {
        return openInWebview;
    }
}
