/*
 * Supplies the site base URL whose host Kinosha uses to build its API address.
 */
package net.pellato.Helpers;

public class Domain {
    public static String Get(){
        return "http://kinosha.cc";
    }
}
