/*
 * Names three render modes: hybrid, dynamic, or none at all.
 */
package ads.config

enum class RenderMode {
  HYBRID, DYNAMIC, NONE
}
