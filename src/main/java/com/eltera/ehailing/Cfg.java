/*
 * Holds the site and API base addresses; it cannot be instantiated.
 */
package com.eltera.ehailing;

public final class Cfg {
    public static final String SITE = "https://service.example";
    public static final String API = "https://service.example/api";

    private Cfg() {
    }
}
