/*
 * Holds one permission name string under a nested permission class.
 */
package io.solnenor.music;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "io.solnenor.music.permission.C2D_MESSAGE";
    }

}
