package com.dorvilor.configuration;

import java.util.TimerTask;

/**
 * Run configuration downloader with delay
 */
final class ScheduledDownloadTask extends TimerTask {
    /**
     * Parent association for downloader
     */
    private final ConfigurationDownloader downloader;

    /**
     * Create downloader task, using which it will run request
     * @param downloader instance
     */
    ScheduledDownloadTask(ConfigurationDownloader downloader) {
        this.downloader = downloader;

    }

    /**
     * Run download task
     */
    @Override
    public void run() {
        // This runs on the Timer's own thread. downloadConfiguration then cancels that same timer,
        // which Timer allows from inside its task, and that ends the timer after this run.
        this.downloader.downloadConfiguration();
    }
}
