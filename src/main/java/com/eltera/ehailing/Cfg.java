/*
 * Holds the site and API base addresses; it cannot be instantiated. The site is the system
 * property eh.site, so runs and tests can point the app at a server on this machine.
 */
package com.eltera.ehailing;

public final class Cfg {
    public static final String SITE = System.getProperty("eh.site", "https://service.example");
    public static final String API = SITE + "/api";

    private Cfg() {
    }
}
