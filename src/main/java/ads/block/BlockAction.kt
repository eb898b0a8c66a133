package ads.block

/**
 * Tells a block's processor loop to load, skip or stop.
 */
internal enum class BlockAction { LOAD, SKIP, STOP }
