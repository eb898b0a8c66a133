/*
 * Hands an AppLovin MAX ad to the InMobi adapter's static putAppLovinPublisherSignals(Object)
 * method through reflection. ensureBridge looks the method up once under a lock and caches the
 * result. putAppLovinMaxAdIfAvailable reuses the cached Method on each call, and warmUp lets
 * callers pay the lookup cost early.
 */
package com.drateno.mas.mediation.applovin;

import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.drateno.mas.mediation.inmobi.Yodo1MasInMobiAdapter;

import java.lang.reflect.Method;

/**
 * Optional bridge to InMobi publisher signals: looks up the InMobi adapter's put method once
 * and invokes it reflectively; any failure leaves the bridge unavailable.
 */
final class Yodo1MasInMobiPublisherSignalsBridge {

    private static final String PUT_METHOD_NAME = "putAppLovinPublisherSignals";
    private static final String INMOBI_ADAPTER_CLASS =
            "com.drateno.mas.mediation.inmobi.Yodo1MasInMobiAdapter";

    private static final Object PROBE_LOCK = new Object();
    /**
     * Set last in the probe, after the method and the availability flag, so a thread that reads
     * true here also sees those two values.
     */
    private static volatile boolean probeCompleted;
    private static volatile boolean bridgeAvailable;
    private static volatile Method cachedPutMethod;
    private static volatile boolean invokeDisabled;

    private Yodo1MasInMobiPublisherSignalsBridge() {
    }

    /**
     * Only linkage errors, such as a missing or incompatible class, turn the bridge off for good.
     * Other throwables from reflection or from the target method leave it enabled for the next ad.
     */
    private static void disableInvokeAfterFatalError(Throwable t) {
        if (t instanceof LinkageError) {
            invokeDisabled = true;
            bridgeAvailable = false;
        }
    }

    private static boolean ensureBridge() {
        if (probeCompleted) {
            return bridgeAvailable;
        }
        synchronized (PROBE_LOCK) {
            if (probeCompleted) {
                return bridgeAvailable;
            }
            // Touching the adapter class here can itself throw NoClassDefFoundError when that
            // class is absent. The Throwable catch turns this into an unavailable bridge.
            try {
                Method m = Yodo1MasInMobiAdapter.class.getMethod(PUT_METHOD_NAME, Object.class);
                cachedPutMethod = m;
                bridgeAvailable = m != null;
            } catch (Throwable ignored) {
                bridgeAvailable = false;
                cachedPutMethod = null;
            }
            probeCompleted = true;
            return bridgeAvailable;
        }
    }

    /**
     * Passes the MAX ad to the InMobi adapter's publisher signals method when it is available.
     */
    public static void putAppLovinMaxAdIfAvailable(@Nullable MaxAd maxAd) {
        if (maxAd == null || invokeDisabled) {
            return;
        }
        if (!ensureBridge()) {
            return;
        }
        Method put = cachedPutMethod;
        if (put == null) {
            return;
        }
        try {
            // A null receiver calls the looked-up method as a static method, with the ad as its
            // single Object argument.
            put.invoke(null, maxAd);
        } catch (Throwable t) {
            disableInvokeAfterFatalError(t);
        }
    }

    public static void warmUp() {
        ensureBridge();
    }
}
