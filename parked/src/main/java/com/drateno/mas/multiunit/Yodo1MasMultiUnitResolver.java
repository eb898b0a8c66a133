package com.drateno.mas.multiunit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Decides whether a host adapter enables the AppLovin multi-unit pool. Writes a
 * debug log for some of the declined cases.
 */
public final class Yodo1MasMultiUnitResolver {
  private static final String TAG = "Yodo1MasMultiUnit";

  private Yodo1MasMultiUnitResolver() {}

  /**
   * @param adType                full-screen ad type being initialised
   * @param config                multi-unit config (nullable)
   * @param baseUnitId            base unit id (nullable)
   * @param adapterSupportsPool   whether the host adapter supports the pool
   * @param poolDisabled          forces the pool off
   * @return {@link Yodo1MasMultiUnitResolution#enabled(List, String)} if every gate passed;
   *         {@link Yodo1MasMultiUnitResolution#silent()} otherwise
   */
  @NonNull
  public static Yodo1MasMultiUnitResolution resolve(
      @NonNull Yodo1Mas.AdType adType,
      @Nullable Yodo1MasAppLovinAdUnitsConfig config,
      @Nullable String baseUnitId,
      boolean adapterSupportsPool,
      boolean poolDisabled) {

    // Only rewarded and interstitial formats can use the pool.
    if (adType != Yodo1Mas.AdType.Reward && adType != Yodo1Mas.AdType.Interstitial) {
      return Yodo1MasMultiUnitResolution.silent();
    }
    // Pool explicitly disabled
    if (poolDisabled) {
      return Yodo1MasMultiUnitResolution.silent();
    }
    if (config == null) {
      return Yodo1MasMultiUnitResolution.silent();
    }

    // This and the earlier gates return without logging; only the version, base-unit and adapter
    // gates below write a fallback log.
    Yodo1MasAppLovinAdUnitsConfig.FormatUnits formatUnits = config.getFormat(adType);
    if (formatUnits == null) {
      return Yodo1MasMultiUnitResolution.silent();
    }

    // Version pin — silent fallback
    if (config.version != 1) {
      logFallback(adType, "version=" + config.version);
      return Yodo1MasMultiUnitResolution.silent();
    }

    // Missing base unit — silent fallback
    if (TextUtils.isEmpty(baseUnitId)) {
      logFallback(adType, "no base unit id");
      return Yodo1MasMultiUnitResolution.silent();
    }

    // Adapter not pool-capable — silent fallback
    if (!adapterSupportsPool) {
      logFallback(adType, "MAX adapter not pool-capable");
      return Yodo1MasMultiUnitResolution.silent();
    }

    // Checked last, and an empty unit list is declined without any log.
    if (formatUnits.units.isEmpty()) {
      return Yodo1MasMultiUnitResolution.silent();
    }

    // Sort by priority desc, order asc — on a copy so the input list stays untouched.
    ArrayList<Yodo1MasAppLovinAdUnit> sorted = new ArrayList<>(formatUnits.units);
    // Stable sort: units with equal priority and order keep their config order, and the pool keeps
    // this order for its entries.
    Collections.sort(sorted, (lhs, rhs) -> {
      int p = Integer.compare(rhs.priority, lhs.priority);
      if (p != 0) {
        return p;
      }
      return Integer.compare(lhs.order, rhs.order);
    });

    return Yodo1MasMultiUnitResolution.enabled(sorted, baseUnitId);
  }

  private static void logFallback(@NonNull Yodo1Mas.AdType adType, @NonNull String reason) {
    Yodo1MasLog.d(TAG, "adType=" + adType.getName() + " multi-unit fallback — reason=" + reason);
  }
}
