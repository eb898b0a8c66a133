package ads.type

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class AdSourceType {
    DEFAULT, OFFLINE, HB, S2S, MEDIATION, HB_LOADER, HB_RENDERER, TM, EXPRESS_SPLASH, HB_PRE_LOADER, DSP,
    NIMBUS;

    companion object {
        /** Returns the constant with the given name, or [DEFAULT] if there is none. */
        fun parse(name: String): AdSourceType {
            // Matching is case-sensitive; an unknown name makes valueOf throw, which runCatching
            // turns into DEFAULT.
            return runCatching {
                AdSourceType.valueOf(name)
            }.getOrDefault(DEFAULT)
        }
    }
}
