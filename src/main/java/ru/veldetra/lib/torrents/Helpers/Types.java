/*
 * One-letter codes that tell a movie ("M") from a serial ("S").
 */
package ru.veldetra.lib.torrents.Helpers;

public interface Types {

    String MOVIE = "M";
    String SERIAL = "S";
}
