package ads.block

/**
 * Selection block type
 * @param type A string representation of the block type
 */
enum class BlockType(private val type: String) {
    /**
     * Each entry carries its own lowercase string form in type.
     */
    HB_BIDDING("hb_bidding"),

    SDK_WATERFALL("sdk_waterfall"),

    TAIL_MEDIATION("tail_mediation"),

    OFFLINE("offline"),
    ;
}
