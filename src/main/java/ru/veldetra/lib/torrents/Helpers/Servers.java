/*
 * String tags naming each torrent source. FAST_TORRENT's value has a hyphen where the constant
 * name has an underscore.
 */
package ru.veldetra.lib.torrents.Helpers;

public interface Servers {

    String RUTOR = "RUTOR";
    String TORRENTINO = "TORRENTINO";
    String UNDERVERSE = "UNDERVERSE";
    String YOHOHO = "YOHOHO";
    String TORRENTOM = "TORRENTOM";
    String FILMIX = "FILMIX";
    String FAST_TORRENT = "FAST-TORRENT";
    String TORRENTBY = "TORRENTBY";
}
