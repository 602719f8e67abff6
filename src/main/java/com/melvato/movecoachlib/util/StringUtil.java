/*
 * Upper-cases only the first character, and gives back null or empty text as it is.
 */
package com.melvato.movecoachlib.util;

public class StringUtil {

    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
