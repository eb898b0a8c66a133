/*
 * Enumerates ad service kinds and resolves a kind from its exact constant name.
 */
package ad.kind

enum class AdService {
    DEFAULT,
    OFFLINE,
    HB,
    S2S,
    MEDIATION,
    HB_LOADER,
    HB_RENDERER,
    TM,
    EXPRESS_SPLASH,
    HB_PRE_LOADER,
    DSP,
    NIMBUS,
    ;

    companion object{
        fun fromName(name: String) : AdService {
            // valueOf is case-sensitive, so any unmatched name, such as "hb", yields DEFAULT.
            return runCatching { AdService.valueOf(name) }.getOrNull() ?: DEFAULT
        }
    }
}
