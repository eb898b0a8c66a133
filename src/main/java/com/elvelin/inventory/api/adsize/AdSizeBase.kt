package com.elvelin.inventory.api.adsize

/**
 * Base interface for all ad sizes.
 */
public sealed interface AdSizeBase
