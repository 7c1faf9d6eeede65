// Stand-in for Fabric, which no registry here serves. with() starts no crash reporting and sends
// nothing anywhere; it only has the member that LoadingActivity calls.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Ignores its arguments and returns a new Fabric each call, whereas the real with() starts the
     * given kits and keeps one shared instance.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
