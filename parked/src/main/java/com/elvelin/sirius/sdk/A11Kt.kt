/*
 * Supplies a module-internal factory for AdsSdk instances.
 */
package com.elvelin.sirius.sdk

import app.service2.AdsSdk

/**
 * Each call constructs a new instance; nothing is cached.
 */
internal fun createA11Api() = AdsSdk()
