package com.teltatec.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

//   Obfuscated settings values: "OBF:" followed by the Base64 of the clear text's UTF-8 bytes.
//   For example: printf %s "$TOKEN" | base64

public class Password {

    private static final String OBFUSCATION_MARK = "OBF:";

    /*
     * returns the clear text of an obfuscated string, or null if the given string is not one.
     */
    public static String decodeAndDeobfuscate(String obfuscated) {
        if (obfuscated == null || !obfuscated.startsWith(OBFUSCATION_MARK)) {
            return null;
        }
        try {
            byte[] clear = Base64.getDecoder().decode(obfuscated.substring(OBFUSCATION_MARK.length()));
            return new String(clear, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
