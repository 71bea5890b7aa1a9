package ru.veldetra.lib.torrents.Helpers;

public interface Paths {

    /**
     * Relative to external storage, and also used as the public directory name for
     * DownloadManager.
     */
    String DOWNLOAD_PATH = "/PellaTo/Torrents";
}
