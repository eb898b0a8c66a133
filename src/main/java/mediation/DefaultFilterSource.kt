/*
 * Builds the list of adapter filters named in an adapter configuration. getFilters maps each
 * configured name to a filter type and hands it to createFilter. createFilter builds the matching
 * filter from the injected app services, connectivity observer and performance tracker. Several
 * filters are wrapped in TimedAdapterFilter with the performance tracker, while others are built
 * bare. A filter that fails to build is logged and left out, so the result may be shorter than the
 * configured list.
 */
package mediation

import adapter.filters.AdapterFilter
import adapter.filters.ConnectionFilter
import adapter.filters.CustomAgeFilter
import adapter.filters.HbDataFilter
import adapter.filters.IbaFilter
import adapter.filters.IbaMismatchFilter
import adapter.filters.LoadCapFilter
import adapter.filters.OptoutFilter
import adapter.filters.OverAgeFilter
import adapter.filters.StorageFilter
import adapter.filters.TestSdkFilter
import adapter.filters.TimedAdapterFilter
import adapter.filters.UnderAgeFilter
import adapter.filters.UnknownOrUnderAgeFilter
import adapter.filters.UserDataFilter
import adformat.getSiriusLogger
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.AdapterFilterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import connectivity.ConnectivityObserver
import performance.PerformanceTracker

class DefaultFilterSource(
    private val appServices: AppService,
    private val connectivityObserver: ConnectivityObserver,
    private val performanceTracker: PerformanceTracker,
) : AdapterFilterSource {

  override fun getFilters(config: NavidAdConfig.AdAdapterConfig): List<AdapterFilter> {
    val list = mutableListOf<AdapterFilter>()
    // A null filter list yields an empty result, and duplicate names give duplicate filters.
    for (item in config.filterList ?: emptyList()) {
      val adapterFilter = AdapterFilterType.fromString(item)
      // Types whose isBeConfigurable is false are skipped without logging.
      if (!adapterFilter.isBeConfigurable) continue
      try {
        list.add(createFilter(adapterFilter, config.customAgeSettings))
      } catch (e: Exception) {
        getSiriusLogger().error(e.localizedMessage ?: "", e)
      }
    }
    return list
  }

  /**
   * The custom age settings reach only the custom age filter, and every other branch ignores them.
   */
  fun createFilter(
      filterType: AdapterFilterType,
      customAgeSettings: Map<String, Map<String, String>>,
  ): AdapterFilter = when (filterType) {
      // For example, IBA_FILTER yields an IbaFilter inside a TimedAdapterFilter, while HAS_CAP
      // yields a plain LoadCapFilter.
      AdapterFilterType.IBA_FILTER ->
          TimedAdapterFilter(IbaFilter(appServices), performanceTracker)
      AdapterFilterType.HAS_CAP -> LoadCapFilter()
      AdapterFilterType.CONNECTION_FILTER ->
          TimedAdapterFilter(ConnectionFilter(connectivityObserver), performanceTracker)
      AdapterFilterType.STORAGE_FILTER -> StorageFilter()
      AdapterFilterType.OPTOUT_FILTER ->
          TimedAdapterFilter(OptoutFilter(appServices), performanceTracker)
      AdapterFilterType.USERDATA_FILTER -> UserDataFilter(appServices)
      AdapterFilterType.SDK_STATE_FILTER -> IbaMismatchFilter()
      AdapterFilterType.OVER_AGE_FILTER ->
          TimedAdapterFilter(OverAgeFilter(appServices), performanceTracker)
      AdapterFilterType.UNDER_AGE_FILTER ->
          TimedAdapterFilter(UnderAgeFilter(appServices), performanceTracker)
      AdapterFilterType.UNKNOWN_OR_UNDER_AGE_FILTER ->
          TimedAdapterFilter(UnknownOrUnderAgeFilter(appServices), performanceTracker)
      AdapterFilterType.CUSTOM_AGE_FILTER ->
          TimedAdapterFilter(CustomAgeFilter(appServices, customAgeSettings), performanceTracker)
      AdapterFilterType.HB_DATA_FILTER -> HbDataFilter(null)
      AdapterFilterType.TEST_SDK_FILTER -> TestSdkFilter()
  }
}
