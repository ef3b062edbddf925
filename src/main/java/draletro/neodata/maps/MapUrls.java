/*
 * Builds a map page address whose query string is Base64-encoded rather than sent as plain
 * parameters. buildMapUrl puts coordinates, a country-derived code from getMcc and two fixed
 * values into a query, turns the query into UTF-8 bytes and appends their Base64 form after "?".
 */
package draletro.neodata.maps;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class MapUrls {

    /**
     * Builds the map URL with its query string encoded in Base64
     */
    public static String buildMapUrl(String latitude, String longitude, String countryCode) {
       Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("lat", latitude)
                .appendQueryParameter("lon", longitude)
                .appendQueryParameter("mcc", getMcc(countryCode))
                .appendQueryParameter("mnc", "1")
                .appendQueryParameter("zoom", "30");
        // A Uri.Builder with no scheme or path renders as "?lat=...", so substring(1) drops the
        // leading "?". For example, lat "1", lon "2" and code "xx" give
        // "lat=1&lon=2&mcc=0&mnc=1&zoom=30".
        String query = builder.build().toString().substring(1);
        try {
            byte[] bytes = query.getBytes("UTF-8");
            // NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the URL.
            return "https://maps.hosting.speedtestsrv.com/v02/ui/index.html?" + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // This path encodes with the platform default charset instead, and returns a URL of
            // the same shape.
            byte[] fallback = query.getBytes();
            return "https://maps.hosting.speedtestsrv.com/v02/ui/index.html?" + Base64.encodeToString(fallback, Base64.NO_WRAP);
        }
    }

    /**
     * Returns MCC of selected country
     */
    public static String getMcc(String countryCode) {
        // A switch on a String throws NullPointerException for a null countryCode, and matching is
        // case-sensitive, so "BR" does not match "br".
        switch (countryCode) {
            case "br":
                return "724";
            case "cl":
                return "730";
            case "co":
                return "732";
            case "de":
                return "262";
            case "es":
                return "214";
            case "fr":
                return "208";
            case "it":
                return "222";
            case "mx":
                return "334";
            case "nl":
                return "204";
            case "uk":
                return "234";
            case "us":
                return "310";
        }
        // Any code not listed above, including an empty string, falls through to "0".
        return "0";
    }
}
