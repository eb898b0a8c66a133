/*
 * Immutable record of one ad event: the unit it came from, the call id, the adapter and network
 * names, and the revenue with its currency and precision label.
 */
package com.drateno.mas.mediation.elvelin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Yodo1MasAurion11AdInfo {
    @Nullable
    public final String sdkAdapter;
    @Nullable
    public final String adNetworkName;
    public final double revenue;
    @Nullable
    public final String currency;
    @Nullable
    public final String adCallId;
    @NonNull
    public final String precision;
    public final String unitId;

    @SuppressWarnings("checkstyle:ParameterNumber")
    public Yodo1MasAurion11AdInfo(@NonNull String unitId,
                                  @Nullable String adCallId,
                                  @Nullable String sdkAdapter,
                                  @Nullable String adNetworkName,
                                  double revenue,
                                  @Nullable String currency,
                                  @NonNull String precision) {
        this.unitId = unitId;
        this.adCallId = adCallId;
        this.sdkAdapter = sdkAdapter;
        this.adNetworkName = adNetworkName;
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
    }

    /**
     * Placeholder for a unit with no ad data: revenue 0.0, each optional field null, and an empty
     * precision label so the non-null precision contract still holds.
     */
    public Yodo1MasAurion11AdInfo(@NonNull String unitId) {
        this(unitId, null, null, null, 0.0, null, "");
    }
}
