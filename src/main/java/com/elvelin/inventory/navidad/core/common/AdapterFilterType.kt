package com.elvelin.inventory.navidad.core.common

/**
 * The adapter filter kinds. A config lists them by constant name in an adapter's filter list;
 * only the ones whose isBeConfigurable is true are built from config.
 */
enum class AdapterFilterType(val filterId: String, val isBeConfigurable: Boolean = true) {
    IBA_FILTER("iba"),
    HAS_CAP("has-cap"),
    CONNECTION_FILTER("connection"),
    STORAGE_FILTER("storage"),
    OPTOUT_FILTER("optout"),
    USERDATA_FILTER("userdata"),
    SDK_STATE_FILTER("sdk-state"),
    OVER_AGE_FILTER("over-age"),
    UNDER_AGE_FILTER("under-age"),
    UNKNOWN_OR_UNDER_AGE_FILTER("unknown-or-under-age"),
    CUSTOM_AGE_FILTER("custom-age"),
    HB_DATA_FILTER("hb-data", isBeConfigurable = false),
    TEST_SDK_FILTER("test-sdk");

    companion object {

        /**
         * Maps a config filter name to the enum constant of that name.
         *
         * @throws IllegalStateException if no constant matches the name
         */
        fun fromString(filterName: String): AdapterFilterType {
            return try {
                valueOf(filterName)
            } catch (ex: IllegalArgumentException) {
                throw IllegalStateException("No filter registered for BE ids [filterName: $filterName]", ex)
            }
        }
    }
}
