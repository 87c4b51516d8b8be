/*
 * Low-level helpers for reading ISO 8601 date text: a strict decimal parser for a slice of a
 * string, a bounds-safe single-character check, and a shared UTC time zone.
 */
package isodate;

import java.util.TimeZone;

/** Pieces of ISO 8601 date parsing that DateTypeAdapter uses. */
public final class IsoDateParser {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Parses the decimal digits of text from begin (inclusive) to end (exclusive). */
    public static int parseDigits(int begin, int end, String text) {
        // Bad bounds throw NumberFormatException rather than an index exception; begin equal to
        // end is allowed and returns 0.
        if (begin < 0 || end > text.length() || begin > end) {
            throw new NumberFormatException(text);
        }
        int result = 0;
        for (int i = begin; i < end; i++) {
            int digit = Character.digit(text.charAt(i), 10);
            if (digit < 0) {
                throw new NumberFormatException("Invalid number: " + text.substring(begin, end));
            }
            // parseDigits(0, 2, "12:34") goes 0*10+1 = 1, then 1*10+2 = 12.
            result = result * 10 + digit;
        }
        return result;
    }

    /** Whether text has the character c at the offset. */
    public static boolean hasCharAt(char c, int offset, String text) {
        // An offset past the end returns false instead of throwing.
        return offset < text.length() && text.charAt(offset) == c;
    }

    private IsoDateParser() {
    }
}
