package com.quarobex.android;

/**
 * Addresses of the update server.
 */
public final class Constants {

    /**
     * Base URL of the update server, ending in "/": the system property "quarobex.apiUrl", else the
     * stand-in server's default address on this machine.
     */
    public static String apiUrl = System.getProperty("quarobex.apiUrl", "http://localhost:8642/");

    /**
     * GET, answered with the data file (see {@link StreamUtils}).
     */
    public static final String UPDATE_PATH = "update";

    /**
     * POST of the stats payload built by {@link StatsManager}.
     */
    public static final String STATS_PATH = "stats";

    /**
     * Page of one phrase on the server.
     */
    public static final String PHRASE_URL = apiUrl + "phrases/{projectId}/{langId}/{phraseId}";

    private Constants() {
    }
}
