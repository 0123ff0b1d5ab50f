/*
 * Three static methods that each return their argument unchanged, so any call equals the literal
 * passed in.
 */
package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings. Each method hands back the string it is given, unchanged:
 * nothing is decoded here.
 */
public class Application {
    public static String decodeString(String value) {
        return value;
    }

    public static String ibGnl(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
