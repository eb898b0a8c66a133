/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas;

public final class Yodo1Mas {
    public enum AdType { Interstitial, Reward }

    private Yodo1Mas() {}
}
