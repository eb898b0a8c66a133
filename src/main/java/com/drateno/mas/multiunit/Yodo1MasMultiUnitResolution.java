package com.drateno.mas.multiunit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Output of {@link Yodo1MasMultiUnitResolver#resolve}.
 *
 * <p>{@link #enabled} true means a {@link Yodo1MasMultiUnitPool} may be built for
 * the format; false means the single-unit path is used.</p>
 *
 * <p>When enabled, {@link #units} carries the configured sub-units sorted by
 * priority descending, then order ascending.</p>
 */
public final class Yodo1MasMultiUnitResolution {

  public final boolean enabled;
  /**
   * The list is kept by reference as passed to enabled(). For silent() it is an immutable empty
   * list.
   */
  @NonNull public final List<Yodo1MasAppLovinAdUnit> units;
  @Nullable public final String baseUnitId;

  private Yodo1MasMultiUnitResolution(
      boolean enabled,
      @NonNull List<Yodo1MasAppLovinAdUnit> units,
      @Nullable String baseUnitId) {
    this.enabled = enabled;
    this.units = units;
    this.baseUnitId = baseUnitId;
  }

  public static Yodo1MasMultiUnitResolution enabled(
      @NonNull List<Yodo1MasAppLovinAdUnit> sortedUnits, @NonNull String baseUnitId) {
    return new Yodo1MasMultiUnitResolution(true, sortedUnits, baseUnitId);
  }

  public static Yodo1MasMultiUnitResolution silent() {
    // No units and a null base id, so a pool built from this resolution has no entries.
    return new Yodo1MasMultiUnitResolution(false, Collections.<Yodo1MasAppLovinAdUnit>emptyList(), null);
  }
}
