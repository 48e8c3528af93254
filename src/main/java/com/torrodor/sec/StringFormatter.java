/*
 * Joins three strings in order; a null argument shows up as the text null.
 */
package com.torrodor.sec;

public abstract class StringFormatter {
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
