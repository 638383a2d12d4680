package com.renrilin.telemetry.publish.netty;

/**
 * Helpers to write values in the line protocol.
 */
final class FormatUtility {
    private FormatUtility() {
    }

    /**
     * Appends the value with the escape char before each of its chars that is in charsToEscape.
     */
    static void escape(StringBuilder stringBuilder, String value, char escapeChar, String charsToEscape) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (charsToEscape.indexOf(c) >= 0) {
                stringBuilder.append(escapeChar);
            }
            stringBuilder.append(c);
        }
    }

    /**
     * Appends the last digits of the value, padded on the left with zeros.
     */
    static void appendRightDigits(StringBuilder stringBuilder, int value, int digits) {
        String valueDigits = Integer.toString(value);
        for (int i = valueDigits.length(); i < digits; i++) {
            stringBuilder.append('0');
        }
        stringBuilder.append(valueDigits, Math.max(0, valueDigits.length() - digits), valueDigits.length());
    }
}
