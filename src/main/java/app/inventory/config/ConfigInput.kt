package app.inventory.config

/**
 * Sources of app config.
 */
sealed interface ConfigInput {
    /**
     * Local config
     */
    data class Bootstrap(val json: String): ConfigInput

    /**
     * Remote has no payload; the other two inputs carry raw JSON text.
     */
    data object Remote: ConfigInput

    data class StaticOnly(val json: String): ConfigInput
}
