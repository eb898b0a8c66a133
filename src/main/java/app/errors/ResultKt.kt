/*
 * Return the Success value or the Failure error, otherwise null.
 */
package app.errors

fun <T> Result<out T>.valueOrNull(): T? = (this as? Result.Success)?.value

fun <T> Result<out T>.errorOrNull(): SdkError? = (this as? Result.Failure)?.error
