/*
 * Stand-in for Fabric's Kit (Fabric's SDK is not served): a part that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void start(Context context);
}
