package com.elvelin.inventory.navidad.core.common

enum class StopCondition(val conditionId: String) {
    FORCE("force"),
    STORAGE_FULL("storage-full"),
    FINITE_ITERATION("finite-iteration"),
    NO_CONFIG("no-config"),
    UNKNOWN("unknown");

    companion object {

        /**
         * Maps a BE stop condition id to the enum constant of that name.
         *
         * @throws IllegalStateException if no constant matches the id
         */
        fun fromBeStopConditionId(beStopConditionId: String): StopCondition {
            return try {
                // Matches constant names exactly: "FORCE" returns FORCE, while "force" throws.
                StopCondition.valueOf(beStopConditionId)
            } catch (ex: IllegalArgumentException) {
                val errorMsg = "No stopCondition registered for BE ids [beStopConditionId: $beStopConditionId]"
                // Rethrown as IllegalStateException with the lookup failure kept as its cause.
                throw IllegalStateException(errorMsg, ex)
            }
        }
    }
}
