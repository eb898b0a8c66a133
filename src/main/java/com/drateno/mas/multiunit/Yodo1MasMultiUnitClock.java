/*
 * Injectable millisecond time source; MONOTONIC uses SystemClock.elapsedRealtime.
 */
package com.drateno.mas.multiunit;

import android.os.SystemClock;

/** Monotonic millisecond clock. */
interface Yodo1MasMultiUnitClock {
    long nowMs();

    Yodo1MasMultiUnitClock MONOTONIC = SystemClock::elapsedRealtime;
}
