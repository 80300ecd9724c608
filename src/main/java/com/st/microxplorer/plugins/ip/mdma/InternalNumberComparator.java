package com.st.microxplorer.plugins.ip.mdma;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders combo labels so that the numbers in them compare by value: "Channel 2" comes before
 * "Channel 10". The text between numbers compares as plain text.
 */
public class InternalNumberComparator implements Comparator<Object> {

    /**
     * Digit runs and non-digit runs alternate, so the chunks of two labels line up as "Channel "
     * and "10" until one label runs out.
     */
    private static final Pattern CHUNK = Pattern.compile("\\d+|\\D+");

    @Override
    public int compare(Object o1, Object o2) {
        // A null item compares as the text "null".
        String s1 = String.valueOf(o1);
        String s2 = String.valueOf(o2);
        Matcher m1 = CHUNK.matcher(s1);
        Matcher m2 = CHUNK.matcher(s2);
        while (m1.find() && m2.find()) {
            String chunk1 = m1.group();
            String chunk2 = m2.group();
            // Two digit runs compare as BigInteger, so no length overflows. "2" against "10" gives
            // -1 here, where text order gives 1. A digit run against text compares as text.
            int result = Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))
                    ? new BigInteger(chunk1).compareTo(new BigInteger(chunk2))
                    : chunk1.compareTo(chunk2);
            if (result != 0) {
                return result;
            }
        }
        // Equal so far (a label that runs out first, or numbers with leading zeros): plain text order.
        return s1.compareTo(s2);
    }
}
