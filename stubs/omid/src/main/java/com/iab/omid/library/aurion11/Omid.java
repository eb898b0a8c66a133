// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.Omid, which is not served from a
// public repository. It has only the members the SDK calls; activation is a flag, nothing is measured.
package com.iab.omid.library.aurion11;

import android.content.Context;

public final class Omid {
    private static boolean active;

    private Omid() {}

    public static String getVersion() {
        return "1.0.0-StandIn";
    }

    public static boolean isActive() {
        return active;
    }

    public static void activate(Context context) {
        active = true;
    }
}
