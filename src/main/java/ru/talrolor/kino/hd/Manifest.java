/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package ru.talrolor.kino.hd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.talrolor.kino.hd.permission.C2D_MESSAGE";
    }
}
