package com.torrodor.sec;

public abstract class StringSearch {
    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }
}
