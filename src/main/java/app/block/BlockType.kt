/*
 * Lists the four block kinds, each holding a private lowercase name string.
 */
package app.block

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class BlockType(private val typeName: String) {
    HB_BIDDING("hb_bidding"),
    SDK_WATERFALL("sdk_waterfall"),
    TAIL_MEDIATION("tail_mediation"),
    OFFLINE("offline");
}
