/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.pelvanor;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvanor.permission.C2D_MESSAGE";
    }
}
