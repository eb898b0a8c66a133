package com.elvelin.inventory.navidad.core.json

import com.squareup.moshi.JsonQualifier

/**
 * Use this annotation in conjunction with a `JsonAdapter.Factory` that can use the annotation.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SkipInvalidElements
