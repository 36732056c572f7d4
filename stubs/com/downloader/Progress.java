/*
 * Stand-in for the PRDownloader library (package com.downloader), which no registry serves: only
 * the members the launcher calls, over HttpURLConnection.
 */
package com.downloader;

public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
