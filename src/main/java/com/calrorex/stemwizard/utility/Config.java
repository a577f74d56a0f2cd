package com.calrorex.stemwizard.utility;

/**
 * App-wide switches.
 */
public class Config {
    /**
     * Debug builds turn this on: every screen then installs CrashHandler for the whole process.
     */
    public static boolean isDebugMode = false;

    /**
     * Gives the URL with its scheme and host replaced by the system property
     * "stemwizard.server" (for example http://127.0.0.1:8080), so that every request can be sent
     * to a server on this machine; unset, the URL stays as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("stemwizard.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z]+://[^/]+", server);
    }
}
