/*
 * Single-method callback that receives an AppService when an event fires; it can be written as a
 * lambda.
 */
package app.listener

import app.ads2.AppService

fun interface EventListener {
    fun onEvent(ad: AppService)
}
