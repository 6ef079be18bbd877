/*
 * Unit tests of PIFilterConfig setters: unparseable numbers leave the 1000 defaults, a valid URL
 * loses its trailing slash, an invalid one is flagged, and the ASE token is kept as given or
 * decoded from its OBF: form.
 */
package com.teltatec.pi.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PIFilterConfigTest {

    @Test
    public void badValuesKeepDefaultsAndValidUrlsLoseTrailingSlash() {
        PIFilterConfig config = new PIFilterConfig();
        // The same unparseable values the filter test passes as init parameters.
        config.setTimeoutInMs("soon");
        config.setMaxConnectionInPool("many");
        assertEquals(1000, config.getTimeoutInMs());
        assertEquals(1000, config.getMaxConnectionInPool());

        config.setAsePrimaryURL("http://127.0.0.1:8800/");
        assertTrue(config.isPrimaryURLValid());
        assertEquals("http://127.0.0.1:8800", config.getAsePrimaryURL());
        config.setAseSecondaryURL("not a url");
        assertFalse(config.isSecondaryURLValid());
    }

    @Test
    public void aseTokenIsKeptInClearOrStoredDecoded() {
        PIFilterConfig config = new PIFilterConfig();
        config.setAseToken("clear-token");
        assertEquals("clear-token", config.getAseToken());
        config.setAseToken("OBF:czNjcmV0LXRva2Vu");
        assertEquals("s3cret-token", config.getAseToken());
    }
}
