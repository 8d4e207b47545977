package org.apache.xmlgraphics.image.loader.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and changes the page that an image URI names.
 */
public final class ImageUtil {

    private static final String PAGE_PARAM = "page";

    /** A fragment that names a page: "#page=3". */
    private static final Pattern PAGE_FRAGMENT = Pattern.compile("#page=(\\d+)$");

    private ImageUtil() {
    }

    /**
     * The page index of a URI, and the URI without it.
     */
    public static final class PageIndexResult {

        private final Integer pageIndex;
        private final URI uri;

        PageIndexResult(Integer pageIndex, URI uri) {
            this.pageIndex = pageIndex;
            this.uri = uri;
        }

        /**
         * @return the zero-based page index, or null when the URI names no page
         */
        public Integer getPageIndex() {
            return pageIndex;
        }

        /**
         * @return the URI without its page index, or null when that is not a valid URI
         */
        public URI getURI() {
            return uri;
        }
    }

    /**
     * @param uri an image URI
     * @return the zero-based index of the page that the URI names with "page=N" (N from 1), in its
     *         fragment or else in its query; null when it names none
     */
    public static Integer getPageIndexFromURI(String uri) {
        Matcher fragment = PAGE_FRAGMENT.matcher(uri);
        String page = fragment.find() ? fragment.group(1) : null;
        if (page == null) {
            String query = ImageURIUtil.getQueryPart(uri);
            page = query == null ? null : ImageURIUtil.getQueryMap(query).get(PAGE_PARAM);
        }
        return page != null && page.matches("\\d+") ? Integer.parseInt(page) - 1 : null;
    }

    /**
     * @param uri an image URI
     * @return the page index, and the URI without the page fragment and "page" parameter
     */
    public static PageIndexResult removePageIndexFromURI(String uri) {
        Integer pageIndex = getPageIndexFromURI(uri);
        String rest = removeParameterFromURI(uri, PAGE_PARAM);
        Matcher fragment = PAGE_FRAGMENT.matcher(rest);
        if (fragment.find()) {
            rest = rest.substring(0, fragment.start());
        }
        try {
            return new PageIndexResult(pageIndex, new URI(rest));
        } catch (URISyntaxException e) {
            return new PageIndexResult(pageIndex, null);
        }
    }

    /**
     * @param uri an image URI
     * @param page the page number, from 1
     * @return the URI with "page=N" as its last query parameter
     */
    public static String setURIPageNumber(String uri, int page) {
        int end = fragmentStart(uri);
        String separator = uri.lastIndexOf('?', end) < 0 ? "?" : "&";
        return uri.substring(0, end) + separator + PAGE_PARAM + "=" + page + uri.substring(end);
    }

    /**
     * @param uri an image URI
     * @param name the name of the query parameter to remove
     * @return the URI without that parameter; without '?' when no parameter is left
     */
    public static String removeParameterFromURI(String uri, String name) {
        String query = ImageURIUtil.getQueryPart(uri);
        if (query == null) {
            return uri;
        }
        StringBuilder kept = new StringBuilder();
        for (String param : query.split("&")) {
            if (!param.equals(name) && !param.startsWith(name + "=")) {
                kept.append(kept.length() == 0 ? "?" : "&").append(param);
            }
        }
        return uri.substring(0, uri.indexOf('?')) + kept + uri.substring(fragmentStart(uri));
    }

    private static int fragmentStart(String uri) {
        int hash = uri.indexOf('#');
        return hash < 0 ? uri.length() : hash;
    }
}
