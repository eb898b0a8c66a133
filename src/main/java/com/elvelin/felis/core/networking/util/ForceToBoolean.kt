/*
 * Moshi qualifier that routes booleans through BooleanAdapter. Runtime retention lets Moshi see it
 * by reflection.
 */
package com.elvelin.felis.core.networking.util

import com.squareup.moshi.JsonQualifier

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class ForceToBoolean
