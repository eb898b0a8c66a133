/*
 * Tags where the current config came from; NONE is ConfigState's default.
 */
package app.inventory.config

enum class ConfigOrigin {
    NONE,
    STATIC,
    CACHED,
    REMOTE
}
