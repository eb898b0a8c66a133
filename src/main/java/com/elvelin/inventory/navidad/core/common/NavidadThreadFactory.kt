/*
 * Delegates thread creation to another factory and renames each thread navidad-<name>-<n>. The
 * atomic counter starts at 0 and gives concurrent callers distinct numbers.
 */
package com.elvelin.inventory.navidad.core.common

import java.util.Locale.ROOT
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

class NavidadThreadFactory(
    name: String,
    private val backingThreadFactory: ThreadFactory
) : ThreadFactory {

    private val namePattern: String = "navidad-$name-%d"
    private val threadCounter = AtomicLong()

    override fun newThread(runnable: Runnable?): Thread {
        val thread = backingThreadFactory.newThread(runnable)
        // The ROOT locale keeps the %d digits in ASCII whatever the device locale is.
        thread.name = String.format(ROOT, namePattern, threadCounter.getAndIncrement())

        return thread
    }

}
