/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.talnomex.conferencepef;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnomex.conferencepef.permission.C2D_MESSAGE";
    }
}
