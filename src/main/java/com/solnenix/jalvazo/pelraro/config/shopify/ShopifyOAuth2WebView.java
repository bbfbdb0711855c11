/*
 * Checks an OAuth2 redirect for a Shopify shop inside the web view before the page load goes on.
 * When a page starts on a URL that isRedirectUri accepts, its "shop" parameter must be a
 * well-formed host name ending in ".myshopify.com", and it must carry a non-empty "hmac". The
 * string for the hmac check is built from all other query parameters as escaped key=value pairs
 * joined by '&'. A page start reaches the base client only when both checks pass or the URL is not
 * the redirect.
 */
package com.solnenix.jalvazo.pelraro.config.shopify;

import app.util.ToastHelper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public abstract class ShopifyOAuth2WebView extends OAuth2WebView {

    protected ShopifyOAuth2WebView() {
        super(null);
    }

    private final class ShopifyWebViewClient extends OAuth2WebViewClient {

        /**
         * Escapes '%' first so the '%' of the escapes added afterwards is not escaped again; the
         * key "a=b&c" becomes "a%3Db%26c".
         */
        private String encodeForHmacSignatureKey(String s) {
            s = s.replace("%", "%25");
            s = s.replace("&", "%26");
            s = s.replace("=", "%3D");
            return s;
        }

        /**
         * Values keep '=' as is and escape only '%' and '&', so "x=1&y" becomes "x=1%26y".
         */
        private String encodeForHmacSignatureValue(String s) {
            s = s.replace("%", "%25");
            s = s.replace("&", "%26");
            return s;
        }

        /**
         * Joins every query parameter except hmac and signature, in the order the name set yields
         * them; for code=7, hmac=h and shop=s.myshopify.com only the pairs code=7 and
         * shop=s.myshopify.com go in, separated by '&'.
         */
        private String buildSignatureString(Uri uri) throws UnsupportedEncodingException {
            final Set<String> keys = uri.getQueryParameterNames();
            boolean isFirst = true;
            final StringBuilder sb = new StringBuilder(128);
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    if (!key.equals("hmac") && !"signature".equals(key)) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sb.append('&');
                        }

                        final String encodedKey = encodeForHmacSignatureKey(key);
                        sb.append(encodedKey);
                        sb.append('=');

                        // getQueryParameter gives the first decoded value for a key; an empty
                        // value still leaves "key=" in the string.
                        String value = uri.getQueryParameter(key);
                        if (!TextUtils.isEmpty(value)) {
                            final String encodedValue = encodeForHmacSignatureValue(value);
                            sb.append(encodedValue);
                        }
                    }
                }
            }

            return sb.toString();
        }

        /**
         * A null or empty name fails. Otherwise each dot-separated label must have 1 to 63
         * letters, digits or hyphens, with no hyphen at either end, and the last label 2 to 6
         * letters. So "my-shop.myshopify.com" passes and "-shop.myshopify.com" fails.
         */
        private boolean isValidShop(String shop) {
            if (TextUtils.isEmpty(shop)) {
                return false;
            }

            if (!shop.endsWith(".myshopify.com")) {
                return false;
            }

            final String domainPattern = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
            return shop.matches(domainPattern);
        }

        private boolean isValidHmac(Uri uri) {
            // A missing or empty hmac parameter fails the check before any signature string is
            // built.
            final String queryHmac = uri.getQueryParameter("hmac");
            if (TextUtils.isEmpty(queryHmac)) {
                return false;
            }

            try {
                buildSignatureString(uri);
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            throw null;
        }

        private void onSecurityCheckFailed() {
            ToastHelper.getInstance();
            throw null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            final Uri uri = Uri.parse(url);
            // Only redirect URLs are checked. The shop is checked before the hmac, and either
            // failure goes to onSecurityCheckFailed and skips the base onPageStarted.
            if (isRedirectUri(uri)) {
                final String shop = uri.getQueryParameter("shop");
                if (!isValidShop(shop)) {
                    onSecurityCheckFailed();
                    return;
                }

                if (!isValidHmac(uri)) {
                    onSecurityCheckFailed();
                    return;
                }
            }

            super.onPageStarted(view, url, favicon);
        }
    }
}
