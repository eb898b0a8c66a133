package com.drateno.mas.multiunit;

import androidx.annotation.NonNull;

/**
 * A single AppLovin ad unit inside the pool (a row of {@code applovin_ad_units}).
 *
 * <p>Only {@code ad_unit_id} and {@code priority} are read from the JSON row; any other fields
 * are ignored by {@link Yodo1MasAppLovinAdUnitsConfig}.</p>
 */
public final class Yodo1MasAppLovinAdUnit {

    /** Non-empty AppLovin ad unit id. */
    @NonNull
    public final String adUnitId;

    /** Explicit integer priority from the config. */
    public final int priority;

    /** JSON array position (0-based) within the format pool. */
    public final int order;

    /**
     * No validation happens here. The config parser supplies a non-empty id and an integral
     * priority. order keeps the raw JSON index, so gaps are possible: if only rows 0 and 2 are
     * kept, their orders are 0 and 2.
     */
    public Yodo1MasAppLovinAdUnit(@NonNull String adUnitId, int priority, int order) {
        this.adUnitId = adUnitId;
        this.priority = priority;
        this.order = order;
    }
}
