package com.drateno.mas.multiunit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-format pools of AppLovin ad units parsed from the {@code applovin_ad_units} object.
 */
public final class Yodo1MasAppLovinAdUnitsConfig {

    /** Expected {@code applovin_ad_units.version} value. */
    public static final int EXPECTED_VERSION = 1;

    @Nullable
    public final FormatUnits reward;

    @Nullable
    public final FormatUnits interstitial;

    /** Parsed {@code version}, or {@code -1} when it is missing or invalid. */
    public final int version;

    private Yodo1MasAppLovinAdUnitsConfig(int version,
                                          @Nullable FormatUnits reward,
                                          @Nullable FormatUnits interstitial) {
        this.version = version;
        this.reward = reward;
        this.interstitial = interstitial;
    }

    /**
     * Builds a config from the root config object.
     *
     * <p>Returns {@code null} when the root or the {@code applovin_ad_units} object is missing.
     * Malformed individual units are dropped rather than failing the whole payload.</p>
     */
    @Nullable
    public static Yodo1MasAppLovinAdUnitsConfig fromJson(@Nullable JSONObject root) {
        if (root == null) {
            return null;
        }
        JSONObject block = root.optJSONObject("applovin_ad_units");
        if (block == null) {
            return null;
        }
        // The version is parsed but not compared with EXPECTED_VERSION here.
        int version = parseVersion(block.opt("version"));

        FormatUnits reward = parseFormat(block.optJSONArray("reward"));
        FormatUnits interstitial = parseFormat(block.optJSONArray("interstitial"));
        return new Yodo1MasAppLovinAdUnitsConfig(version, reward, interstitial);
    }

    /**
     * Parses one format pool. Returns {@code null} when the array is absent/empty or no valid
     * unit survives; otherwise returns the cleaned, de-duplicated unit list.
     */
    @Nullable
    private static FormatUnits parseFormat(@Nullable JSONArray array) {
        // An empty array gives null, the same as a missing format.
        if (array == null || array.length() == 0) {
            return null;
        }
        List<Yodo1MasAppLovinAdUnit> units = new ArrayList<>();
        // The first row with a given id wins. An id is marked as seen before its priority is
        // checked, so a later row with the same id is dropped even if the first row was rejected.
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // `ad_unit_id` wins; `unit_id` is only used when it is missing or empty.
            Object rawAdUnitId = item.opt("ad_unit_id");
            // An id that is not a string, such as a number, counts as missing.
            String adUnitId = rawAdUnitId instanceof String && !TextUtils.isEmpty((String) rawAdUnitId)
                    ? (String) rawAdUnitId : null;
            if (adUnitId == null) {
                Object rawUnitId = item.opt("unit_id");
                if (rawUnitId instanceof String && !TextUtils.isEmpty((String) rawUnitId)) {
                    adUnitId = (String) rawUnitId;
                }
            }
            if (adUnitId == null || !seen.add(adUnitId)) {
                // Missing or duplicate id: skip only this unit.
                continue;
            }
            Object rawPriority = item.opt("priority");
            // The priority must be a JSON number, so the string "1" is rejected.
            if (!(rawPriority instanceof Number)) {
                continue;
            }
            double priorityValue = ((Number) rawPriority).doubleValue();
            // A priority of 2.0 is accepted as 2, while 2.5 is rejected.
            if (priorityValue != Math.rint(priorityValue)) {
                // Fractional priorities are rejected.
                continue;
            }
            units.add(new Yodo1MasAppLovinAdUnit(adUnitId, ((Number) rawPriority).intValue(), i));
        }
        // Units keep their config order and are not sorted by priority.
        return units.isEmpty() ? null : new FormatUnits(units);
    }

    /**
     * Returns {@code version} as an int, or {@code -1} when it is missing, not a number,
     * fractional or outside {@code int} range.
     */
    private static int parseVersion(@Nullable Object raw) {
        if (!(raw instanceof Number)) {
            return -1;
        }
        double value = ((Number) raw).doubleValue();
        // NaN fails the rint equality check. Infinity passes it but is out of int range. Both give
        // -1.
        if (value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) value;
    }

    /** Per-format pool, or {@code null} when the format is not configured. */
    @Nullable
    public FormatUnits getFormat(@NonNull Yodo1Mas.AdType adType) {
        if (adType == Yodo1Mas.AdType.Reward) {
            return reward;
        }
        if (adType == Yodo1Mas.AdType.Interstitial) {
            return interstitial;
        }
        // Formats other than reward and interstitial have no pool.
        return null;
    }

    /** A non-empty pool of units for one format. */
    public static final class FormatUnits {
        public final List<Yodo1MasAppLovinAdUnit> units;

        public FormatUnits(List<Yodo1MasAppLovinAdUnit> units) {
            // The list is stored as given.
            this.units = units;
        }
    }
}
