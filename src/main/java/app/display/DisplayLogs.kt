/*
 * Holds the package's shared marker, fetched once from MarkerRegistry under "DisplayObstructions".
 */
package app.display

import app.logging.Marker
import app.logging.MarkerRegistry

val logger: Marker = MarkerRegistry.getMarker("DisplayObstructions")
