package org.apache.xmlgraphics.image.loader.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the query part of image URIs.
 */
public final class ImageURIUtil {

    private ImageURIUtil() {
    }

    /**
     * @param uri an image URI
     * @return the text between the first '?' and the fragment's '#' (or the end), or null when
     *         the URI has no '?' before its fragment
     */
    public static String getQueryPart(String uri) {
        int start = uri.indexOf('?');
        int end = uri.indexOf('#');
        if (end < 0) {
            end = uri.length();
        }
        // A '?' inside the fragment starts no query.
        return start < 0 || start > end ? null : uri.substring(start + 1, end);
    }

    /**
     * @param query a query part, parameters separated by '&amp;'
     * @return the parameters in order: the name before the first '=', the value after it
     *         ("" when there is none)
     */
    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            params.put(eq < 0 ? param : param.substring(0, eq), eq < 0 ? "" : param.substring(eq + 1));
        }
        return params;
    }

    /**
     * @param query a query part, or null
     * @return the value of the "hash" parameter, or null when there is none
     */
    public static String getHashQueryParam(String query) {
        return query == null ? null : getQueryMap(query).get("hash");
    }
}
