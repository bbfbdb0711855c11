package com.solnenix.jalvazo.client.oauth;

import codec.Base64Util;

import app.util.RandomHolder;

import com.google.api.client.auth.oauth.OAuthHmacSigner;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Helper to sign HTTP request.
 */
public abstract class OAuthSigner {

    /**
     * Builds the OAuth Authorization header value.
     *
     * @param signatureMethod The OAuth signature method, either HMAC-SHA1 or PLAINTEXT
     * @param httpMethod      The HTTP method
     * @param url             The Uri to encode
     * @param consumerKey     The OAuth consumer key
     * @param consumerSecret  The OAuth consumer secret
     * @param token           The OAuth token or null if you are doing the initial OAuth handshake
     * @param tokenSecret     The OAuth token secret or null if you are doing the initial OAuth handshake
     * @param nonce           The unique token for this request. See {@link #generateNonce(String seed)} to create a nonce.
     * @param requiresV10     True if oauth_version=1.0 should be added
     * @return The header string value.
     */
    public static String buildAuthorizationHeader(final String signatureMethod,
                                                  String httpMethod,
                                                  Uri url,
                                                  String consumerKey,
                                                  String consumerSecret,
                                                  String token,
                                                  String tokenSecret,
                                                  String nonce,
                                                  boolean requiresV10) throws GeneralSecurityException {
        // Produces OAuth
        // oauth_signature_method="HMAC-SHA1",oauth_consumer_key="k",oauth_token="t",oauth_timestamp="1700000000",oauth_nonce="n",oauth_signature="s".
        // An empty key leaves empty quotes, but an empty token or nonce drops that field, as the
        // base string does.
        final StringBuilder sb = new StringBuilder(256);
        sb.append("OAuth oauth_signature_method=\"");
        sb.append(signatureMethod);
        sb.append("\",oauth_consumer_key=\"");
        if (!TextUtils.isEmpty(consumerKey)) {
            sb.append(consumerKey);
        }
        if (!TextUtils.isEmpty(token)) {
            sb.append("\",oauth_token=\"");
            sb.append(token);
        }

        // Note - Use the same timestamp for timestamp/signature creation below
        final long timeMillis = currentTimestamp();
        sb.append("\",oauth_timestamp=\"");
        sb.append(timeMillis);
        if (!TextUtils.isEmpty(nonce)) {
            sb.append("\",oauth_nonce=\"");
            sb.append(nonce);
        }
        sb.append("\",oauth_signature=\"");
        String signature = buildSignature(signatureMethod, httpMethod, url, consumerKey,
                consumerSecret, token, tokenSecret, nonce, timeMillis, requiresV10);
        sb.append(signature);
        sb.append('"');
        // oauth_version comes after the signature here. It is still part of the signed base string
        // when requiresV10 is true.
        if (requiresV10) {
            sb.append(",oauth_version=\"1.0\"");
        }
        return sb.toString();
    }

    /**
     * Builds the signature for the OAuth Authorization header.
     *
     * @param signatureMethod The OAuth signature method, either HMAC-SHA1 or PLAINTEXT
     * @param httpMethod      The HTTP method
     * @param url             The Uri to encode
     * @param consumerKey     The OAuth consumer key
     * @param consumerSecret  The OAuth consumer secret
     * @param token           The OAuth token or null if you are doing the initial OAuth handshake
     * @param tokenSecret     The OAuth token secret or null if you are doing the initial OAuth handshake
     * @param nonce           The unique token for this request. See {@link #generateNonce(String seed)} to create a nonce.
     * @param timeMillis      The timestamp. See {@link #currentTimestamp()} to create the timestamp.
     * @param requiresV10     True if oauth_version=1.0 should be added
     * @return The signature string.
     */
    public static String buildSignature(String signatureMethod,
                                        String httpMethod,
                                        Uri url,
                                        String consumerKey,
                                        String consumerSecret,
                                        String token,
                                        String tokenSecret,
                                        String nonce,
                                        long timeMillis,
                                        boolean requiresV10) throws GeneralSecurityException {
        // Method names are matched case-sensitively. A null method throws NullPointerException
        // from the switch, and any other unknown name throws IllegalArgumentException.
        switch (signatureMethod) {
            case "HMAC-SHA1":
                return buildHmacSignature(httpMethod, url, consumerKey, consumerSecret,
                        token, tokenSecret, nonce, timeMillis, requiresV10);
            case "PLAINTEXT":
                return buildPlaintextSignature(consumerSecret, tokenSecret);
            default:
                throw new IllegalArgumentException("Unsupported signature method: "
                        + signatureMethod);
        }
    }

    /**
     * Builds the HMAC-SHA1 signature over the OAuth signature base string.
     */
    private static String buildHmacSignature(String httpMethod,
                                             Uri url,
                                             String consumerKey,
                                             String consumerSecret,
                                             String token,
                                             String tokenSecret,
                                             String nonce,
                                             long timeMillis,
                                             boolean requiresV10) throws GeneralSecurityException {
        // getQueryParameterNames collapses repeated keys and getQueryParameter returns the first
        // value, so later duplicates are not signed. The TreeMap sorts the keys in String order
        // for the base string.
        Set<String> params = url.getQueryParameterNames();
        Map<String, String> encodedParams = new TreeMap<>();
        for (String p : params) {
            encodedParams.put(p, url.getQueryParameter(p));
        }

        // A value already present in the query wins over the argument, so each parameter appears
        // only once.
        if (!encodedParams.containsKey("oauth_consumer_key")) {
            encodedParams.put("oauth_consumer_key", consumerKey);
        }
        if (!encodedParams.containsKey("oauth_nonce")) {
            encodedParams.put("oauth_nonce", nonce);
        }
        if (!encodedParams.containsKey("oauth_signature_method")) {
            // HMAC-SHA1 is the only method that reaches this one.
            encodedParams.put("oauth_signature_method", "HMAC-SHA1");
        }
        if (!encodedParams.containsKey("oauth_timestamp")) {
            encodedParams.put("oauth_timestamp", Long.toString(timeMillis));
        }
        // An empty token is left out of the base string.
        if (!TextUtils.isEmpty(token) && !encodedParams.containsKey("oauth_token")) {
            encodedParams.put("oauth_token", token);
        }
        if (requiresV10 && !encodedParams.containsKey("oauth_version")) {
            encodedParams.put("oauth_version", "1.0");
        }

        // Layout: method, '&', the encoded URL without its query, '&', then key%3Dvalue pairs
        // joined by %26.
        StringBuilder sb = new StringBuilder(256);
        sb.append(httpMethod);
        sb.append('&');
        sb.append(normalizeUrl(url.toString()));
        sb.append('&');

        boolean first = true;
        for (Map.Entry<String, String> entry : encodedParams.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("%26");
            }
            sb.append(percentEncode(entry.getKey()));
            sb.append("%3D");
            sb.append(percentEncode(entry.getValue()));
        }

        // A fresh OAuthHmacSigner holds both secrets, so signing never changes the session held by
        // OAuthWebView.
        final OAuthHmacSigner consumer = new OAuthHmacSigner();
        consumer.clientSharedSecret = consumerSecret;
        consumer.tokenSharedSecret = tokenSecret;
        return consumer.computeSignature(sb.toString());
    }

    // Encodes twice: once for the parameter itself and once for the base string
    private static String percentEncode(String input) {
        com.google.common.escape.Escaper encoder = com.google.common.net.UrlEscapers.urlFormParameterEscaper();
        String encoded = encoder.escape(input);
        return encoder.escape(encoded);
    }

    private static String normalizeUrl(String url) {
        int queryIndex = url.indexOf('?');
        if (queryIndex != -1) {
            url = url.substring(0, queryIndex);
        }
        return com.google.common.net.UrlEscapers.urlFormParameterEscaper().escape(url);
    }

    private static String buildPlaintextSignature(String consumerSecret, String tokenSecret) {
        // In some instances, both consumer secret and token secret are empty.
        // In such a case, return empty string for the signature.
        if (TextUtils.isEmpty(consumerSecret) && TextUtils.isEmpty(tokenSecret)) {
            // Example: "cs" and "ts" give "cs&ts", and "cs" alone gives "cs&".
            return "";
        }

        // In some instances, either consumer secret or token secret are empty.
        // In such a case, append an '&' anyways, regardless of whether or not we're using a token.
        if (TextUtils.isEmpty(consumerSecret)) {
            return '&' + tokenSecret;
        }
        if (TextUtils.isEmpty(tokenSecret)) {
            return consumerSecret + '&';
        }

        // Neither are empty. Join with an '&'.
        return consumerSecret + '&' + tokenSecret;
    }

    public static String generateNonce(String seed) {
        // Nonce - Hash the seed with the current time and a random number
        try {
            // A null seed throws NullPointerException. The SHA-256 digest of the seed, the current
            // millis and a random long is 32 bytes before Base64. If the digest or UTF-8 is
            // unavailable, the millis alone are returned, which can repeat within one millisecond.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            Charset utf8 = Charset.forName("UTF-8");
            md.update(seed.getBytes(utf8));
            md.update(Long.toString(System.currentTimeMillis()).getBytes(utf8));
            md.update(Long.toString(RandomHolder.getRandom().nextLong()).getBytes(utf8));
            byte[] rawNonce = md.digest();
            return Base64Util.encode(rawNonce, false);
        } catch (NoSuchAlgorithmException | UnsupportedCharsetException ex) {
            return Long.toString(System.currentTimeMillis());
        }
    }

    public static long currentTimestamp() {
        // Result is in seconds, not milliseconds: 1700000000123 ms gives 1700000000.
        return System.currentTimeMillis() / 1000;
    }
}
