/*
 * Wraps two standard conversions so that a bad number yields the caller's fallback and an unknown
 * charset yields an empty string, instead of an exception.
 */
package waf.convert;

import java.io.UnsupportedEncodingException;

/**
 * Conversions that answer a fallback instead of throwing.
 */
public class Converter {

    /**
     * Parses a decimal int; fallback when the text is not a number.
     */
    public static int str2Int(String str, int fallback) {
        try {
            // parseInt also throws NumberFormatException for null, so a null str gives the
            // fallback too.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Decodes the bytes with the named charset; "" when the charset is unknown.
     */
    public static String bytes2String(byte b[], String charsetName) {
        try {
            return new String(b, charsetName);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
