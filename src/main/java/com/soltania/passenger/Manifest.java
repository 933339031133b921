/*
 * Permission name constants under the app's package, for referring to these permissions from code.
 */
package com.soltania.passenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.soltania.passenger.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.soltania.passenger.permission.MAPS_RECEIVE";
    }
}
