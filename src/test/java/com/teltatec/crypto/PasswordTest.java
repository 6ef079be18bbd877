package com.teltatec.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordTest {

    @Test
    public void decodesObfuscatedStringsOnly() {
        assertEquals("s3cret-token", Password.decodeAndDeobfuscate("OBF:czNjcmV0LXRva2Vu"));
        assertNull(Password.decodeAndDeobfuscate("s3cret-token"));
        assertNull(Password.decodeAndDeobfuscate(null));
        // The space and "!" break the Base64 decode, whose caught error returns null.
        assertNull(Password.decodeAndDeobfuscate("OBF:not base64!"));
    }
}
