package app.device

/**
 * Adds no members of its own beyond AdvertisingInfoProvider.
 */
interface EnvironmentInfo :
    AdvertisingInfoProvider
