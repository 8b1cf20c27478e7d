/*
 * Gunzips a byte array in memory through DataInputStream.readAll and decodes it with the named
 * charset; any IOException, including UnsupportedEncodingException for an unknown charset, gives
 * null.
 */
package waf.util.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import waf.io.DataInputStream;

public class GZip {

    /**
     * Gunzips and decodes; null when the bytes are not gzip or the charset is unknown.
     */
    public static String uncompress(byte gzipped[], String charsetName) {
        try {
            byte b[] = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gzipped))).readAll();
            return b == null ? null : new String(b, charsetName);
        } catch (IOException e) {
            return null;
        }
    }
}
