/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas;

import android.util.Log;

public final class Yodo1MasLog {
    private Yodo1MasLog() {}

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
