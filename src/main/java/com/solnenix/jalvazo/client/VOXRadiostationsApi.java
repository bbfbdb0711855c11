/*
 * Static entry points for the radio directory. Each builds a Uri and passes it, with the expected
 * result type, to one private get. That helper runs a GET through RequestRunner using the app's
 * default request factory, logs any failure and returns the RequestResult unchanged. Callers
 * therefore inspect its exception instead of catching one, and only CertificateException comes out
 * as a checked exception.
 */
package com.solnenix.jalvazo.client;

import util.Logger;

import android.content.Context;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.model.web.radio.RadioStationGenre;
import com.solnenix.jalvazo.model.web.radio.Radiostation;
import com.solnenix.jalvazo.model.web.radio.RadiostationCountry;

import java.security.cert.CertificateException;
import java.util.List;

/**
 * Client of the outside radio directory: JSON lists of countries, genres and stations under
 * RADIO_URL, and a station's playlist (plain text, one stream URL per line) at the station's url.
 */
public abstract class VOXRadiostationsApi
{
    private static final String logTag = "VOXRadiostationsApi";

    /**
     * No trailing slash. The system property "jalvazo.radio.url" overrides it.
     */
    private static final String RADIO_URL = System.getProperty("jalvazo.radio.url", "https://radio-directory.example/api");

    /**
     * GET {RADIO_URL}/countries.
     */
    public static RequestResult<List<RadiostationCountry>> getCountries(Context context) throws CertificateException
    {
        // The TypeToken subclass keeps the generic List element type, which a plain List.class
        // would lose.
        return get(context, Uri.parse(RADIO_URL + "/countries"), new TypeToken<List<RadiostationCountry>>(){}.getType());
    }

    /**
     * GET {RADIO_URL}/genres.
     */
    public static RequestResult<List<RadioStationGenre>> getGenres(Context context) throws CertificateException
    {
        return get(context, Uri.parse(RADIO_URL + "/genres"), new TypeToken<List<RadioStationGenre>>(){}.getType());
    }

    /**
     * GET {RADIO_URL}/stations, filtered by the search text, country id and genre id that are not
     * null, paged by offset and limit.
     */
    public static RequestResult<List<Radiostation>> searchStations(Context context, String query, Integer countryId,
            Integer genreId, Integer offset, Integer limit) throws CertificateException
    {
        // Parameters appear in the order they are appended, each value percent-encoded. For
        // example, query "jazz fm", genre 3 and offset 0 give
        // stations?search=jazz%20fm&genre=3&offset=0.
        Uri.Builder uriBuilder = Uri.parse(RADIO_URL + "/stations").buildUpon();
        // Null arguments are left out, but an empty query is still sent as search=.
        if (query != null)
            uriBuilder.appendQueryParameter("search", query);
        if (countryId != null)
            uriBuilder.appendQueryParameter("country", countryId.toString());
        if (genreId != null)
            uriBuilder.appendQueryParameter("genre", genreId.toString());
        if (offset != null)
            uriBuilder.appendQueryParameter("offset", offset.toString());
        if (limit != null)
            uriBuilder.appendQueryParameter("limit", limit.toString());
        return get(context, uriBuilder.build(), new TypeToken<List<Radiostation>>(){}.getType());
    }

    /**
     * GET the station's playlist; the result is its body text.
     */
    public static RequestResult<String> getStreamPlaylist(Context context, String playlistUrl) throws CertificateException
    {
        // The playlist URL is used as given and is not joined to RADIO_URL.
        return get(context, Uri.parse(playlistUrl), String.class);
    }

    private static <T> RequestResult<T> get(Context context, Uri uri, java.lang.reflect.Type type) throws CertificateException
    {
        // Each call builds a new runner; nothing is shared between requests except the factory's
        // default request initializer.
        RequestResult<T> requestResult = RequestRunner.newBuilder(context)
                .requestInitializer(ApiClientFactory.getInstance(context).getDefaultRequestFactory())
                .method("GET")
                .uri(uri)
                .responseType(type)
                .build()
                .execute();
        // Failures are logged with the full uri, query parameters included, and are still returned
        // for the caller to handle.
        if (requestResult.exception != null)
            Logger.logMessage(logTag, "GET " + uri + " failed: " + requestResult.exception);
        return requestResult;
    }
}
