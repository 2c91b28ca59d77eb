/*
 * Parses a decimal int and falls back to the caller's default on null or malformed text.
 */
package jp.eltabex.android.util;

public final class IntParser {

    public static int parseIntOrDefault(String value, int default_value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return default_value;
        }
    }
}
