package com.elvelin.inventory.navidad.core.common

import ads.runtime.PersistenceService
import kotlinx.coroutines.runBlocking

/**
 * Fetches the user country code from [PersistenceService], blocking the calling thread.
 */
internal fun PersistenceService.getUserCountryCodeBlocking(): String {
    // Holds the caller, main thread included, until the suspend call returns.
    return runBlocking { this@getUserCountryCodeBlocking.getUserCountryCode() }
}
