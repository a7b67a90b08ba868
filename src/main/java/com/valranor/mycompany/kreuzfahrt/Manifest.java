/*
 * Holds this package's permission name for receiving cloud push messages.
 */
package com.valranor.mycompany.kreuzfahrt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valranor.mycompany.kreuzfahrt.permission.C2D_MESSAGE";
    }
}
