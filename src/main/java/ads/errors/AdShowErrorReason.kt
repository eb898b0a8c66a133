package ads.errors

/**
 * Represents reason for why an ad failed to show.
 */
enum class AdShowErrorReason(val reason: String) {
    /**
     * Ad failed to show because it wasn't ready.
     */
    AD_NOT_READY("ad-not-ready"),
    /**
     * Ad failed to show because it expired.
     */
    AD_EXPIRED("ad-expired"),

    /**
     * Ad display was incomplete.
     */
    AD_INCOMPLETE("ad-incomplete"),
    /**
     * Ad failed to show for another reason.
     */
    OTHER("other");
}
