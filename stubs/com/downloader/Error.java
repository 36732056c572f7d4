/*
 * Stand-in for the PRDownloader library (package com.downloader), which no registry serves: only
 * the members the launcher calls, over HttpURLConnection.
 */
package com.downloader;

public class Error {
    private final boolean serverError;
    private final boolean connectionError;

    public Error(boolean serverError, boolean connectionError) {
        this.serverError = serverError;
        this.connectionError = connectionError;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }
}
