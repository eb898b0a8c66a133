package ads.pricing

import ads.pricing.hybrid.HybridPriceDiscovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class PriceDiscoveryTest {

    private val store = SharedPrefsPriceStore(RuntimeEnvironment.getApplication())
    private val fixedA = AdCall("a", CallType.Fixed(BigDecimal("3")))
    private val fixedB = AdCall("b", CallType.Fixed(BigDecimal("2")))
    private val fixedC = AdCall("c", CallType.Fixed(BigDecimal("1")))
    private val dynamic = AdCall("d", CallType.Dynamic)

    private fun context(vararg pool: AdCall, active: Boolean = false, cached: List<BigDecimal> = emptyList()) =
        PriceDiscoveryContext(pool.toList(), if (active) pool.toList() else emptyList(), cached)

    private fun price(choice: Pair<AdCall, BigDecimal>?) = choice!!.second.stripTrailingZeros().toPlainString()

    @Test
    fun fixedDiscoveryWalksDownTheOrderOnNoFillAndStartsOverAfterAFill() {
        val pd = GenericFixedPriceDiscovery(listOf("a", "b", "c"), emptyMap())
        val pool = arrayOf(fixedA, fixedB, fixedC)
        // Cold: the first call in order whose floor meets the caller's floor.
        assertEquals(fixedA to BigDecimal("3"), pd.requestFloor(context(*pool), BigDecimal("1.5")))
        // Normal requests walk from the end of the order: c, then b after a no-fill.
        assertEquals("c", pd.requestFloor(context(*pool, active = true), BigDecimal.ZERO)!!.first.id)
        pd.reportResult("c", BigDecimal("1"), AdResult2.NoFill)
        assertEquals("b", pd.requestFloor(context(*pool, active = true), BigDecimal.ZERO)!!.first.id)
        // A fill at or past the walk's position starts it over at the end.
        pd.reportResult("b", BigDecimal("2"), AdResult2.Fill(BigDecimal("2")))
        assertEquals("c", pd.requestFloor(context(*pool, active = true), BigDecimal.ZERO)!!.first.id)
        // A dynamic call is not served by the fixed discovery.
        assertNull(GenericFixedPriceDiscovery(listOf("d"), emptyMap()).requestFloor(context(dynamic), BigDecimal.ZERO))
    }

    @Test
    fun dynamicDiscoverySearchesAroundTheLastFillAndTheStoredPriceSurvivesANewInstance() {
        fun newPd() = GenericDynamicPriceDiscovery(listOf(0.5, 1.0, 2.0), BigDecimal("1"), "unit-dyn", store, false)
        val pd = newPd()
        // Cold: default price times the first search point, raised to the caller's floor and the best cached price.
        assertEquals("0.5", price(pd.requestFloor(context(dynamic), BigDecimal.ZERO)))
        assertEquals("0.8", price(pd.requestFloor(context(dynamic), BigDecimal("0.8"))))
        assertEquals("4", price(pd.requestFloor(context(dynamic, cached = listOf(BigDecimal("4"))), BigDecimal.ZERO)))
        // Normal requests step down the search points; a no-fill changes nothing.
        assertEquals("2", price(pd.requestFloor(context(dynamic, active = true), BigDecimal.ZERO)))
        pd.reportResult("d", BigDecimal("2.00"), AdResult2.NoFill)
        assertEquals("1", price(pd.requestFloor(context(dynamic, active = true), BigDecimal.ZERO)))
        // A fill becomes the base price and starts the search over at the highest point.
        pd.reportResult("d", BigDecimal("1.00"), AdResult2.Fill(BigDecimal("3")))
        assertEquals("6", price(pd.requestFloor(context(dynamic, active = true), BigDecimal.ZERO)))
        // The price is stored: a new instance for the unit starts from it; reset forgets it.
        val again = newPd()
        assertEquals("1.5", price(again.requestFloor(context(dynamic), BigDecimal.ZERO)))
        again.reset()
        assertEquals("0.5", price(newPd().requestFloor(context(dynamic), BigDecimal.ZERO)))
    }

    @Test
    fun hybridDiscoveryRaisesItsEmaOnFillsLowersItOnNoFillsAndStoresIt() {
        fun newPd() = HybridPriceDiscovery(
            HybridPriceDiscovery.ColdMode.DEFAULT, 1.0, 0.5, 0.2, 4, 0.5, null, null, 0.1, 1.0, null, "unit-hyb", store,
        )
        val pd = newPd()
        assertEquals(1.0, pd.makeEventData()!!["eP"])
        pd.reportResult("d", BigDecimal("2"), AdResult2.Fill(BigDecimal("3")))
        // EMA moves half way to the fill (alpha 0.5); the highest floor rises above it.
        assertEquals(2.0, pd.makeEventData()!!["eP"] as Double, 1e-9)
        assertEquals(3.6, pd.makeEventData()!!["hF"] as Double, 1e-9)
        pd.reportResult("d", BigDecimal("1.5"), AdResult2.NoFill)
        // A no-fill at or under the EMA lowers it below the requested price and caps the highest floor.
        assertEquals(1.2, pd.makeEventData()!!["eP"] as Double, 1e-9)
        assertEquals(1.5, pd.makeEventData()!!["hF"] as Double, 1e-9)
        assertEquals(1.2, newPd().makeEventData()!!["eP"] as Double, 1e-9)
    }

    @Test
    fun hybridColdModeTakesTheNextColdStepOnTheNextColdRequest() {
        val pd = HybridPriceDiscovery(
            HybridPriceDiscovery.ColdMode.SAFE_ZERO, 1.0, 0.5, 0.2, 4, 0.5, null, null, 0.1, 1.0, null, "unit-cold", store,
        )
        // SAFE_ZERO calls at the safe floor first; after its no-fill, with nothing active, it calls at 0.
        val first = pd.requestFloor(context(dynamic), BigDecimal.ZERO)
        assertNotEquals("0", price(first))
        pd.reportResult("d", first!!.second, AdResult2.NoFill)
        assertEquals("0", price(pd.requestFloor(context(dynamic), BigDecimal.ZERO)))
    }
}
