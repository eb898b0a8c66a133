/*
 * Exception reported as non-fatal when an activity's display is null.
 */
package felis.support

internal class DisplayNullException : Exception()
