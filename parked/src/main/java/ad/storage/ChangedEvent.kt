/*
 * Singleton signal that no showable ad results remain, printed as Changed.
 */
package ad.storage

data object ChangedEvent {
	override fun toString(): String = "Changed"
}
