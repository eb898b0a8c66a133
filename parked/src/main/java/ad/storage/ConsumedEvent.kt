/*
 * Carries the ad unit id of a result reported as consumed.
 */
package ad.storage

data class ConsumedEvent(
	val adProviderId: String
) {
	override fun toString(): String = "Consumed(adProviderId=$adProviderId)"
}
