/*
 * Reads device facts from android.os.Build and the app's resources on every access, implementing
 * DeviceInfo.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import javax.inject.Provider

internal class DeviceInfoProvider(private val context: Provider<Context>) : DeviceInfo {

    override val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val osDescription: String
        get() = "Android OS ${Build.VERSION.RELEASE} / API-${Build.VERSION.SDK_INT} (${Build.ID}/${Build.VERSION.INCREMENTAL})"

    override val screenProperties: ScreenProperties
        get() {
            // The Context is fetched through the Provider on each read rather than held.
            val appContext = context.get()
            val displayMetrics = appContext.resources.displayMetrics
            val config = appContext.resources.configuration
            val width: Int
            val height: Int
            // Keeps only the screen-size bits of screenLayout.
            val layout = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // Dimensions are reported as seen in portrait: in any other orientation width and
            // height swap, so a landscape 2400x1080 display gives width 1080, height 2400.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = displayMetrics.widthPixels
                height = displayMetrics.heightPixels
            } else {
                width = displayMetrics.heightPixels
                height = displayMetrics.widthPixels
            }
            return ScreenProperties(width, height, layout, displayMetrics.densityDpi)
        }

    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL
    override val osVersion: String get() = Build.VERSION.RELEASE

    @Suppress("unused")
    val totalMemoryMb: Int by lazy(::computeTotalMemoryMb)

    private fun computeTotalMemoryMb(): Int {
        val activityManager =
            context.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Bytes to megabytes by truncating integer division: 8,000,000,000 bytes gives 7629.
        return (memoryInfo.totalMem / 1024 / 1024).toInt()
    }

}
