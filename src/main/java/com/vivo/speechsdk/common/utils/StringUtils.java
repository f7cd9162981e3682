/*
 * Joins parts in order without a separator; a null part appends the text null.
 */
package com.vivo.speechsdk.common.utils;

public class StringUtils {

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
