/*
 * Lists the mediation networks: O7, LEVELPLAY and MAX.
 */
package ad.selection

internal enum class MediationNetwork { O7, LEVELPLAY, MAX }
