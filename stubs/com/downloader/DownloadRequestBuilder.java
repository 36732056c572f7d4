/*
 * Stand-in for the PRDownloader library (package com.downloader), which no registry serves: only
 * the members the launcher calls, over HttpURLConnection.
 */
package com.downloader;

import com.downloader.request.DownloadRequest;

public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final PRDownloaderConfig config;

    DownloadRequestBuilder(String url, String dirPath, String fileName, PRDownloaderConfig config) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.config = config;
    }

    public DownloadRequest build() {
        return new DownloadRequest(url, dirPath, fileName, config.connectTimeout, config.readTimeout);
    }
}
