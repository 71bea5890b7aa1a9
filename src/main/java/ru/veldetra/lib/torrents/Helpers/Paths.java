package ru.veldetra.lib.torrents.Helpers;

public interface Paths {

    /**
     * Relative to the public Downloads directory, where DownloadManager saves the torrents.
     */
    String DOWNLOAD_PATH = "PellaTo/Torrents";
}
