package com.obronix.android.utils;

/**
 * Digit, number-grouping and escape helpers for displayed and logged text.
 */
public class StringUtils {

    public static String toPersianDigits(String s) {
        if (s == null)
            return null;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) ('\u06F0' + (chars[i] - '0'));
        }
        return new String(chars);
    }

    /**
     * Groups the integer digits by three, for example "150000" with "," gives "150,000".
     */
    public static String formatNumber(String number, String separator) {
        String sign = "", digits = number, fraction = "";
        if (digits.startsWith("-")) {
            sign = "-";
            digits = digits.substring(1);
        }
        int dot = digits.indexOf('.');
        if (dot >= 0) {
            fraction = digits.substring(dot);
            digits = digits.substring(0, dot);
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0)
                result.append(separator);
            result.append(digits.charAt(i));
        }
        return sign + result + fraction;
    }

    /**
     * Turns "\\uXXXX" escapes into their characters.
     */
    public static String decodeUnicode(String s) {
        if (s == null)
            return null;
        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                try {
                    result.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }
}
