package com.drateno.mas.multiunit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.helper.model.Yodo1MasNetworkAdvert;
import com.drateno.mas.helper.model.Yodo1MasNetworkConfig;
import com.drateno.mas.helper.model.Yodo1MasNetworkMediation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves and caches the {@link Yodo1MasMultiUnitResolution} for each format
 * (reward + interstitial).
 *
 * <p>{@link #resolve(Yodo1MasNetworkConfig, boolean, boolean)} runs the decision once, caches
 * into {@link #resolutions}, and logs a one-line summary.</p>
 */
public final class Yodo1MasMultiUnitAdmission {

    private static final String TAG = "[Yodo1MasHelper]";

    /** Latest AppLovin pool; read by {@link #resolveFormat}. */
    @Nullable
    private volatile Yodo1MasAppLovinAdUnitsConfig config;

    /** Per-format resolution cache; written during {@link #resolve}. */
    private final Map<Yodo1Mas.AdType, Yodo1MasMultiUnitResolution> resolutions = new ConcurrentHashMap<>();

    /**
     * There is no reset: once set, later resolve calls do nothing, even when the first call had a
     * null networkConfig.
     */
    private boolean resolved;

    /** Returns the unit id of the single APPLOVIN mediation, or {@code null} unless there is exactly one. */
    @Nullable
    private String findAppLovinBaseUnitId(@Nullable Yodo1MasNetworkAdvert advert, @NonNull Yodo1Mas.AdType adType) {
        // A missing advert or mediation list gives a null base id, which still reaches the
        // resolver.
        if (advert == null || advert.mediation_list == null) {
            return null;
        }
        String baseUnitId = null;
        int applovinCount = 0;
        for (Yodo1MasNetworkMediation mediation : advert.mediation_list) {
            if (mediation == null) {
                continue;
            }
            // Names match case-insensitively. Two or more APPLOVIN entries make the base id
            // ambiguous, so null is returned and the count is logged.
            if ("APPLOVIN".equalsIgnoreCase(mediation.name)) {
                applovinCount++;
                // The last match is kept but returned only when the count is exactly 1.
                baseUnitId = mediation.unit_id;
            }
        }
        if (applovinCount != 1) {
            Yodo1MasLog.d(TAG, "adType=" + adType.getName()
                    + " multi-unit fallback — reason=applovin mediation count=" + applovinCount);
            return null;
        }
        return baseUnitId;
    }

    private void resolveFormat(@NonNull Yodo1Mas.AdType adType, @Nullable String baseUnitId,
                               boolean enabled, boolean trustedBaseId) {
        // The config is read at resolve time, so a setConfig call after resolve leaves cached
        // resolutions unchanged.
        Yodo1MasMultiUnitResolution resolution =
                Yodo1MasMultiUnitResolver.resolve(adType, config, baseUnitId,
                        enabled, trustedBaseId);
        // Every format gets an entry, even a disabled one, so get() is non-null after resolve.
        resolutions.put(adType, resolution);
        if (resolution.enabled) {
            StringBuilder units = new StringBuilder();
            for (Yodo1MasAppLovinAdUnit unit : resolution.units) {
                if (units.length() > 0) {
                    units.append(", ");
                }
                // For example, this produces "P1:u1, P2:u2".
                units.append('P').append(unit.priority).append(':').append(unit.adUnitId);
            }
            Yodo1MasLog.d(TAG, "adType=" + adType.getName()
                    + " multi-unit pool resolved — base=" + resolution.baseUnitId
                    + " units=[" + units + "]");
        }
    }

    /**
     * Resolved state for {@code adType}, or {@code null} when it has not been resolved yet.
     */
    @Nullable
    public Yodo1MasMultiUnitResolution get(@NonNull Yodo1Mas.AdType adType) {
        // Returns null before resolve has run.
        return resolutions.get(adType);
    }

    /** {@code true} when at least one format resolved to an enabled multi-unit list. */
    public boolean isEnabled() {
        // Returns false before resolve, because the cache is empty.
        for (Yodo1MasMultiUnitResolution resolution : resolutions.values()) {
            if (resolution.enabled) {
                return true;
            }
        }
        return false;
    }

    /** Resolves both formats once; repeated calls do nothing via {@link #resolved}. */
    public void resolve(@Nullable Yodo1MasNetworkConfig networkConfig,
                        boolean enabled, boolean trustedBaseId) {
        if (resolved) {
            return;
        }
        // The flag is set before resolving, so a call nested inside resolution would also return
        // early.
        resolved = true;

        Yodo1MasNetworkAdvert reward = networkConfig != null ? networkConfig.reward : null;
        Yodo1MasNetworkAdvert interstitial = networkConfig != null ? networkConfig.interstitial : null;

        resolveFormat(Yodo1Mas.AdType.Reward, findAppLovinBaseUnitId(reward, Yodo1Mas.AdType.Reward),
                enabled, trustedBaseId);
        resolveFormat(Yodo1Mas.AdType.Interstitial,
                findAppLovinBaseUnitId(interstitial, Yodo1Mas.AdType.Interstitial),
                enabled, trustedBaseId);

        // The summary is built after both formats are cached, because formatSummary reads the
        // cache.
        Yodo1MasLog.d(TAG, "multi-unit admission — reward=" + formatSummary(Yodo1Mas.AdType.Reward)
                + " interstitial=" + formatSummary(Yodo1Mas.AdType.Interstitial));
    }

    /** Sets the latest pool config. */
    public void setConfig(@Nullable Yodo1MasAppLovinAdUnitsConfig latestConfig) {
        this.config = latestConfig;
    }

    /** Compact one-line summary for {@link #resolve}'s diagnostics. */
    @NonNull
    private String formatSummary(@NonNull Yodo1Mas.AdType adType) {
        Yodo1MasMultiUnitResolution resolution = resolutions.get(adType);
        // A missing resolution and a disabled one both show as "off".
        if (resolution == null || !resolution.enabled) {
            return "off";
        }
        // For example, this produces "on(base=B units=P1:u1,P2:u2)".
        StringBuilder units = new StringBuilder("on(base=").append(resolution.baseUnitId).append(" units=");
        for (int i = 0; i < resolution.units.size(); i++) {
            if (i > 0) {
                units.append(',');
            }
            units.append('P').append(resolution.units.get(i).priority)
                    .append(':').append(resolution.units.get(i).adUnitId);
        }
        units.append(')');
        return units.toString();
    }
}
