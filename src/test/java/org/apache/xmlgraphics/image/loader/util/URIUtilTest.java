/*
 * Checks URIUtil's URI normalization against a table of input and expected pairs, checks that
 * isURINormalized agrees with that table, and checks that containsHash matches only a parameter
 * named exactly hash. Each row is used twice: once as input to normalize, and once to show that
 * its expected form is a fixed point.
 */
package org.apache.xmlgraphics.image.loader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class URIUtilTest {

    /** Pairs of a URI and its normalized form. */
    private static final String[][] NORMALIZED = {
        {"http://h/a.tif?x=1#page=3", "http://h/a.tif?x=1&page=3"},
        {"http://h/a.tif?page=1&x=1", "http://h/a.tif?x=1"},
        {"http://h/a.tif?page=1", "http://h/a.tif"},
        {"http://h/a.tif?x=1&hash=ab&validAtTS=5", "http://h/a.tif?x=1&hash=ab"},
        {"http://h/a.tif?validAtTS=5&hash=&page=2", "http://h/a.tif?hash=&page=2"},
        {"http://h/a.tif?page=4&x=1", "http://h/a.tif?x=1&page=4"},
        {"http://h/a.tif?x=1&validAtTS=5", "http://h/a.tif?x=1&validAtTS=5"},
        {"http://h/a.tif#page=3", "http://h/a.tif#page=3"},
        {"http://h/a.tif", "http://h/a.tif"},
    };

    @Test
    public void normalizesImageURIs() {
        for (String[] pair : NORMALIZED) {
            assertEquals(pair[0], pair[1], URIUtil.normalizeURI(pair[0]));
        }
        assertNull(URIUtil.normalizeURI(null));
    }

    @Test
    public void normalizedURIsStayAsTheyAre() {
        for (String[] pair : NORMALIZED) {
            // Expected is true exactly for rows whose input already equals its normalized form,
            // such as the validAtTS row without a hash.
            assertEquals(pair[0], pair[0].equals(pair[1]), URIUtil.isURINormalized(pair[0]));
            assertTrue(pair[1], URIUtil.isURINormalized(pair[1]));
            assertEquals(pair[1], pair[1], URIUtil.normalizeURI(pair[1]));
        }
    }

    @Test
    public void findsTheHashParameter() {
        assertTrue(URIUtil.containsHash("http://h/a.tif?hash=ab"));
        assertTrue(URIUtil.containsHash("http://h/a.tif?x=1&hash="));
        assertFalse(URIUtil.containsHash("http://h/a.tif?xhash=ab"));
        assertFalse(URIUtil.containsHash("http://h/a.tif"));
    }
}
