/*
 * Callback with one method, which receives a single string result when some work finishes.
 */
package ru.talrolor.kino.hd.Helpers;

public interface AsyncResponse {
    void processFinish(String output);
}
