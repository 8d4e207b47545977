package org.apache.xmlgraphics.image.loader.util;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

public class URIUtil {
    /**
     * Matches "hash=" only as a whole parameter name after '?' or '&'. Its value may be empty.
     */
    private static final Pattern PATTERN_CONTENT_HASH = Pattern
            .compile("[?&]hash=");

    private URIUtil() {
    }

    /**
     * @return true if URI has appended 'hash' parameter(-s)
     */
    public static boolean containsHash(String uri) {
        // The URI must not be null; Pattern.matcher rejects null.
        return PATTERN_CONTENT_HASH.matcher(uri).find();
    }
    
    /**
     * Normalizes image uri, if necessary:<br />
     * - removes the "validAtTS"-parameter if a "hash"-parameter is present;<br />
     * - replaces a non-zero page index with the corresponding "page"-parameter,
     *   and drops the page index otherwise.
     * 
     * @param uri image uri
     * @return normalized uri
     */
    public static String normalizeURI(String uri) {
        if (isURINormalized(uri)) {
            return uri;
        }
        
        // With a hash parameter present, validAtTS is removed before the page index is handled.
        final String query = ImageURIUtil.getQueryPart(uri);
        final String hash = ImageURIUtil.getHashQueryParam(query);
        if (hash != null) {
            // A content-based hash makes the "validAtTS" parameter redundant
            uri = ImageUtil.removeParameterFromURI(uri, "validAtTS");
        }
        
        final ImageUtil.PageIndexResult pgIndexRes = ImageUtil.removePageIndexFromURI(uri);
        // Index 0 is simply dropped. Any other index is re-added as page = index + 1; for example,
        // index 2 becomes page=3.
        if (pgIndexRes.getPageIndex() != null && pgIndexRes.getPageIndex() != 0) {
            // Ignoring 'page' param, if any
            uri = ImageUtil
                    .removePageIndexFromURI(uri)
                    .getURI()
                    .toString();
            return ImageUtil.setURIPageNumber(uri, pgIndexRes.getPageIndex() + 1);
        } else {
            final URI newURI = ImageUtil.removePageIndexFromURI(uri).getURI();
            // Falls back to the URI as given when no URI can be built without the page index.
            return newURI != null ? newURI.toString() : uri;
        }
    }
    
    /**
     * Checks whether an image uri is already normalized. It is not if:
     * - it has both a "validAtTS"- and a "hash"-parameter; <br />
     * - it has a page index of 0; <br />
     * - it has a page index and doesn't end with the matching "page"-parameter.
     * 
     * @param uri image uri
     * @return true, if uri is already normalized.
     */
    public static boolean isURINormalized(String uri) {
        // A null URI counts as normalized, so normalizeURI returns null unchanged.
        if (uri == null) return true;
        
        final String queryPart = ImageURIUtil.getQueryPart(uri);
        // Without a query part the URI counts as normalized and the page index is not checked.
        if (queryPart == null) {
            return true;
        }
        
        final Map<String, String> queryMap = ImageURIUtil.getQueryMap(queryPart);
        if (queryMap.containsKey("validAtTS") && queryMap.containsKey("hash")) {
            return false;
        }
        
        final Integer pageIndex = ImageUtil.getPageIndexFromURI(uri);
        if (pageIndex != null) {
            // the "page" parameter value is the index plus one
            final int pgParamVal = pageIndex + 1;

            // the first page must not be given explicitly
            if (pgParamVal == 1) {
                return false;
            }
            
            // the uri must end with the matching "page"-parameter
            if (!(uri.endsWith("&page=" + pgParamVal) || uri.endsWith("?page=" + pgParamVal))) {
                return false;
            }
        }
        return true;
    }
}
