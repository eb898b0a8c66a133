/* A stand-in of the mediation host (not part of the SDK; no registry serves it), which serves this SDK's ads through the
 * adapter in com.drateno.mas.mediation.elvelin: only the members this adapter calls. */
package com.drateno.mas.appopenad;

/** Only named by the adapter, which has no adapter of this format. */
public abstract class Yodo1MasAppOpenAdapterBase {
}
