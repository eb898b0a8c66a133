/*
 * Starts MainActivity and TestActiity with Robolectric and checks that each shows the same text in
 * its kt_keyword_topicsearch view. shownText builds the activity through setup and reads that
 * view's text, so a layout without that view fails on a null.
 */
package com.mitanor.authentication

import android.app.Activity
import android.widget.TextView
import com.ktplay.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun <T : Activity> shownText(screen: Class<T>): CharSequence {
        val activity = Robolectric.buildActivity(screen).setup().get()
        return activity.findViewById<TextView>(R.id.kt_keyword_topicsearch).text
    }

    @Test
    fun bothScreensShowTheirContent() {
        assertEquals("Topic search", shownText(MainActivity::class.java))
        assertEquals("Topic search", shownText(TestActiity::class.java))
    }
}
