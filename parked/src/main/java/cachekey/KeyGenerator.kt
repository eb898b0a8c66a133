/*
 * Contract for turning a value of type T into a cache key, or null.
 */
package cachekey

import app.viewrequest.FailureCause

interface KeyGenerator<T : Any> {

    fun getKey(data: T, options: FailureCause): String?
}
