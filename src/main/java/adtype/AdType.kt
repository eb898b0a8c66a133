/*
 * Lists two ad formats: standard banners and interstitials.
 */
package adtype

enum class AdType { STANDARD_BANNER, INTERSTITIAL }
