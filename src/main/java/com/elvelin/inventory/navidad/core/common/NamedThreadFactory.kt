/*
 * Wraps another ThreadFactory and renames each thread it creates to navidad-name-n, where n counts
 * up from 0 per factory.
 */
package com.elvelin.inventory.navidad.core.common

import java.util.Locale
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * A [ThreadFactory] to create named threads.
 */
internal class NamedThreadFactory(
    name: String,
    private val backingThreadFactory: ThreadFactory
) : ThreadFactory {
    private val namePattern = "navidad-$name-%d"
    /**
     * getAndIncrement keeps numbers unique across concurrent callers; with name io, the first
     * threads are navidad-io-0, navidad-io-1.
     */
    private val threadCounter = AtomicLong()

    override fun newThread(runnable: Runnable?): Thread =
        backingThreadFactory.newThread(runnable).apply {
            name = String.format(
                Locale.ROOT,
                namePattern,
                threadCounter.getAndIncrement()
            )
        }
}
