/*
 * Wraps a Lazy JsonSerializer and declares no other members.
 */
package app.analytics

import json.JsonSerializer

internal class LegacyMapper(
    private val jsonParser: Lazy<JsonSerializer>,
)
