/*
 * Shared comparator type that lets ad unit result comparators chain.
 */
package app.sorting

import app.ads.storage.AdUnitResult

interface TiebreakComparator : Comparator<AdUnitResult>
