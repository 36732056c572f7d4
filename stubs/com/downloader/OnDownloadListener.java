/*
 * Stand-in for the PRDownloader library (package com.downloader), which no registry serves: only
 * the members the launcher calls, over HttpURLConnection.
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
