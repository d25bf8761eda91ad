/*
 * Declares one constant naming the package's custom C2D_MESSAGE permission.
 */
package com.sydelix.g23002012.android;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.sydelix.g23002012.android.permission.C2D_MESSAGE";
    }
}
