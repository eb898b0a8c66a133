/*
 * Maps creative API and protocol constants to integer codes.
 */
package ads.mediation

enum class CreativeApiType(val value: Int) {
    /**
     * Codes are not unique: API_MRAID1 and PROTOCOL_VAST_3_0 both hold 3, so a code alone cannot
     * pick out one constant.
     */
    API_MRAID1(3),
    API_MRAID2(5),
    API_MRAID3(6),
    PROTOCOL_VAST_1_0(1),
    PROTOCOL_VAST_2_0(2),
    PROTOCOL_VAST_3_0(3),
    PROTOCOL_VAST_4_0(7),
    PROTOCOL_VAST_4_1(11),
    PROTOCOL_VAST_4_2(13),
    PROTOCOL_VAST_1_0_WRAPPER(4),
    PROTOCOL_VAST_2_0_WRAPPER(5),
    PROTOCOL_VAST_3_0_WRAPPER(6),
    PROTOCOL_VAST_4_0_WRAPPER(8),
    PROTOCOL_VAST_4_1_WRAPPER(12),
    PROTOCOL_VAST_4_2_WRAPPER(14),
    API_OMID1(7)
}
