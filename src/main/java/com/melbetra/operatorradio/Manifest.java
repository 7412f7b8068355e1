/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.melbetra.operatorradio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melbetra.operatorradio.permission.C2D_MESSAGE";
    }
}
