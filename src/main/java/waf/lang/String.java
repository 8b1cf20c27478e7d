/*
 * Returns what follows the first occurrence of a marker, e.g. subStringToEnd("a=b=c", "=") gives
 * "b=c", and an empty string when the marker is missing.
 */
package waf.lang;

/**
 * String helpers. Inside this class String is itself, so java.lang.String is written out.
 */
public class String {

    /**
     * The text after the first marker to the end; "" when the marker is absent.
     */
    public static java.lang.String subStringToEnd(java.lang.String src, java.lang.String marker) {
        int pos = src.indexOf(marker);
        if (pos < 0) {
            return "";
        }
        return src.substring(pos + marker.length());
    }
}
