/*
 * Checks SkipInvalidListAdapter through Moshi. A List<Integer> read with the SkipInvalidElements
 * qualifier drops elements that fail to parse, and asking for a non-list type with that qualifier
 * must throw IllegalArgumentException.
 */
package json.adapters

import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Test

class SkipInvalidListAdapterTest {

    private val moshi = Moshi.Builder().add(SkipInvalidListAdapter.factory).build()
    private val type = Types.newParameterizedType(List::class.java, Integer::class.java)

    @Test
    fun dropsTheBadElementAndKeepsTheRest() {
        val adapter = moshi.adapter<List<Int>>(type, setOf(SkipInvalidElements()))

        // The string and the object fail to read as integers and are skipped, which leaves 1 and
        // 3.
        assertEquals(listOf(1, 3), adapter.fromJson("""[1, "two", 3, {"four": 4}]"""))
        // Writing null gives an empty JSON array.
        assertEquals("[]", adapter.toJson(null))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesANonListType() {
        moshi.adapter<Any>(String::class.java, setOf(SkipInvalidElements()))
    }
}
