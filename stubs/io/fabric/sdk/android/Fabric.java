/*
 * Stand-in for the Fabric SDK that starts crash reporting.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", kits.length + " kit(s) started");
    }
}
