package adapters

/** Provider exposing configured placements. */
interface PlacementProvider {
    /**
     * Placement identifiers as strings; the interface sets no rule on order or duplicates.
     */
    fun getPlacements(): List<String>
}
