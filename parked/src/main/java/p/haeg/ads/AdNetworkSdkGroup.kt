/*
 * Presents several SDK details as one, present when any member is.
 */
package p.haeg.ads

abstract class AdNetworkSdkGroup(val adNetworkSdkDetails: List<AdNetworkSdkDetails>) :
    AdNetworkSdkDetails() {
    /**
     * first throws NoSuchElementException when no member is present, so check isSdkPresent before
     * this.
     */
    override fun getSdkVersion(): String =
        adNetworkSdkDetails.first { it.isPresent }.getSdkVersion()

    override fun isSdkPresent(): Boolean =
        adNetworkSdkDetails.any { it.isPresent }
}
