package ads.block

/**
 * Marks a block's pass. AdBlock starts at FIRST.
 */
internal enum class BlockIteration {

    FIRST,
    SECOND;
}
