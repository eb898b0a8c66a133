/*
 * Singleton signal emitted when a result enters storage, printed as Added.
 */
package ad.storage

data object AddedEvent {
	override fun toString(): String = "Added"
}
