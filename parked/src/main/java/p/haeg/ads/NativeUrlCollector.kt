/*
 * Collects URLs from a bridge's content for native ad monitoring. The HTML yields excluded URLs
 * through the registry's schema pattern, and the payload yields extracted URLs. Both sets are also
 * added to the monitor's error.
 */
package p.haeg.ads

internal class NativeUrlCollector<T>(
    val metaDataBridge: BannerAdapterContract?,
    val nativeMonitorActions: NativeMonitorActions<T>?,
) {

    /**
     * A null bridge, null text or blank text gives an empty set and adds nothing.
     */
    fun getExcludedUrls(): Set<String>? =
        SafeRunner.runOrDefault {
            metaDataBridge?.getMediationNameOrNull()?.takeUnless {
                it.isBlank()
            }?.let {
                ViewFinder2.excludeUrlsFromHtml(
                    it,
                    AdManagerRegistry.getInstance().urlSchemaPattern,
                ).also { urls ->
                    nativeMonitorActions?.adSdkError?.addUrls(urls)
                }
            }.orEmpty()
        }

    fun getExtractedUrls(): Set<String>? =
        SafeRunner.runOrDefault {
            metaDataBridge?.getExtractedName()?.takeUnless {
                it.isBlank()
            }?.let {
                UrlExtractor.extractURLs(it).also { urls ->
                    nativeMonitorActions?.adSdkError?.addUrls(urls)
                }
            }.orEmpty()
        }
}
