/*
 * Declares a singleton object with no members or state.
 */
package content

object NoopHolder {
}
