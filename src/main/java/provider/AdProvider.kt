package provider

/**
 * Base of the network SDK helper objects (ApplovinAds).
 */
abstract class AdProvider
