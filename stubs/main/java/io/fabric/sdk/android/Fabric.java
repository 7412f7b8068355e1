/*
 * Stand-in for Fabric's SDK (not served, and its service can't be had here): with() starts each
 * kit it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.start(context.getApplicationContext());
        }
    }
}
