/*
 * Lifecycle states of a stored ad result, each with an integer priority read through priority().
 */
package ad.storage

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class AdResultState(private val priority: Int) {
	READY(10),
	DISPLAYED(20),
	ENDING(30),
	COMPLETED(2),
	EXPIRED(1);

	fun priority() = priority
}
