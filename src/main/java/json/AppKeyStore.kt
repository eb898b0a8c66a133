package json

/**
 * Holds the app key.
 */
internal object AppKeyStore {
    /**
     * This must be assigned before the first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appKey: String
}
