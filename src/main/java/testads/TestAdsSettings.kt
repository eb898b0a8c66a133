/*
 * Holds two mutable flags: test-ad mode and debug mode.
 */
package testads

interface TestAdsSettings {
    var isTestAds: Boolean
    var isDebugMode: Boolean
}
