/*
 * Turns a vendor-specific report of a single notch into one obstruction area. getObstructions
 * picks one helper by manufacturer string. Each helper first checks a vendor feature flag or
 * system property. It then gets a notch height and width from reflection, a property string,
 * resources or fixed values, and hands them to createNotchArea. That function centres the notch on
 * the screen edge chosen by the orientation. runCatching turns reflection failures into null or
 * false, so an unsupported vendor API gives no area instead of an exception.
 */
package app.obstructions

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import app.display.logger
import app.display.ObstructionsProvider
import app.device.EnvironmentInfo
import app.logging2.getLogger
import app.privacy.model.ObstructionArea
import felis.support.getDisplay2
import felis.support.getRealSize
import orientation.ScreenOrientation
import kotlin.math.roundToInt

/**
 * Retrieve display obstructions from the manufacturer specific API.
 */
class ManufacturerObstructionsProvider(
    private val environmentInfo: EnvironmentInfo

) : ObstructionsProvider {

    /**
     * The notch box uses the real display size, with notchHeight measured inward from the edge and
     * notchWidth along it. Example, portrait, display width 1080, notch width 560, notch height
     * 89: left = (1080-560)/2 = 260, right = (1080+560)/2 = 820, top = 0, bottom = 89. Integer
     * division rounds down, so an odd difference can shift the box by one.
     */
    private fun createNotchArea(activity: Activity, orientation: ScreenOrientation, notchHeight: Int, notchWidth: Int): ObstructionArea? {
        // A zero in either dimension means no notch size was found (for example, an unlisted
        // Xiaomi model), and the result is null.
        if (notchHeight == 0 || notchWidth == 0) {
            return null
        }

        val displaySize = activity.getDisplay2().getRealSize()

        // Position centered on the screen edge given by the orientation
        return when (orientation) {
            ScreenOrientation.PORTRAIT -> ObstructionArea(
                left = (displaySize.width - notchWidth) / 2,
                top = 0,
                right = (displaySize.width + notchWidth) / 2,
                bottom = notchHeight,
                false
            )

            // Landscape puts the notch on the right edge, notchHeight wide and centred vertically.
            // Reverse landscape mirrors this onto the left edge.
            ScreenOrientation.LANDSCAPE -> ObstructionArea(
                left = displaySize.width - notchHeight,
                top = (displaySize.height - notchWidth) / 2,
                right = displaySize.width,
                bottom = (displaySize.height + notchWidth) / 2,
                false
            )

            ScreenOrientation.REVERSE_PORTRAIT -> ObstructionArea(
                left = (displaySize.width - notchWidth) / 2,
                top = displaySize.height - notchHeight,
                right = (displaySize.width + notchWidth) / 2,
                bottom = displaySize.height,
                false
            )

            ScreenOrientation.REVERSE_LANDSCAPE -> ObstructionArea(
                left = 0,
                top = (displaySize.height - notchWidth) / 2,
                right = notchHeight,
                bottom = (displaySize.height + notchWidth) / 2,
                false
            )
        }
    }

    /**
     * The result is rounded to the nearest pixel. At density 2.75, 27 dp gives 74.25, which
     * becomes 74.
     */
    private fun DisplayMetrics.dpToPx(dp: Float): Int {
        return (dp * density).roundToInt()
    }

    private fun getHuaweiNotchArea(orientation: ScreenOrientation, activity: Activity): ObstructionArea? {
        if (!hasHuaweiNotch(activity)) {
            return null
        }

        // Any failure here becomes null, including a missing class, a result that is not an
        // IntArray, or a short array.
        return runCatching {
            val clazz = activity.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            // Element 1 of the returned array is used as the notch height and element 0 as the
            // width.
            val result = clazz.getMethod("getNotchSize").invoke(clazz) as IntArray
            createNotchArea(
                activity,
                orientation,
                result[1],
                result[0]
            )
        }.getOrNull()
    }

    /**
     * Unlike the other vendor checks, a failure here is logged before it falls back to false.
     */
    private fun hasHuaweiNotch(activity: Activity): Boolean {
        return runCatching {
            val clazz = activity.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val result = clazz.getMethod("hasNotchInScreen").invoke(clazz)
            result as Boolean
        }.onFailure { error ->
            getLogger().errorWithMarker(logger, "Error while retrieving Huawei display obstructions", error)
        }.getOrDefault(false)
    }

    private fun getOppoNotchArea(activity: Activity, orientation: ScreenOrientation): ObstructionArea? {
        if (!hasOppoFeature(activity)) {
            return null
        }

        // The property value is parsed into four integers. Height is entry 3 minus entry 1, and
        // width is entry 2 minus entry 0. Example: "10,0:90,50" gives height 50 and width 80.
        // Separators are commas and colons, and empty entries are dropped. More than four numbers,
        // or a non-numeric part, throws and ends as null.
        return runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val methodGet = systemProperties.getMethod("get", String::class.java)
            val instance = systemProperties.newInstance()
            val invoke = methodGet.invoke(instance, "ro.oppo.screen.heteromorphism") as String
            val split = invoke.split("[,:]".toRegex()).dropLastWhile(String::isEmpty)
            val rect = IntArray(4)

            // Ignore empty prefix
            split
                .filterNot { s -> s.equals("", ignoreCase = true) }
                .forEachIndexed { index, s -> rect[index] = s.toInt() }

            createNotchArea(
                activity,
                orientation,
                rect[3] - rect[1],
                rect[2] - rect[0]
            )
        }.getOrNull()
    }

    private fun hasOppoFeature(activity: Activity): Boolean {
        return activity.applicationContext.packageManager
            .hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    private fun getSmartisanNotchArea(activity: Activity, orientation: ScreenOrientation): ObstructionArea? {
        if (!hasSmartisanFeature(activity)) {
            return null
        }

        // Smartisan devices get a fixed height of 82 and width of 104, in the same units as the
        // real display size.
        return createNotchArea(
            activity,
            orientation,
            82,
            104
        )
    }

    private fun hasSmartisanFeature(activity: Activity): Boolean {
        return runCatching {
            val clazz = activity.applicationContext.classLoader.loadClass("smartisanos.api.DisplayUtilsSmt")
            val result = clazz.getMethod("isFeatureSupport", Integer.TYPE).invoke(clazz, 1)
            result as Boolean
        }.getOrDefault(false)
    }

    private fun getVivoNotchArea(activity: Activity, orientation: ScreenOrientation): ObstructionArea? {
        if (!hasVivoFeature(activity)) {
            return null
        }

        val resources = activity.resources

        // Vivo sizes are fixed at 27 dp high and 100 dp wide, then converted with the activity's
        // display density.
        return createNotchArea(activity, orientation, resources.displayMetrics.dpToPx(27f), resources.displayMetrics.dpToPx(100f))
    }

    private fun hasVivoFeature(activity: Activity): Boolean {
        return runCatching {
            val clazz = activity.applicationContext.classLoader.loadClass("android.util.FtFeature")
            val method = clazz.getMethod("isFeatureSupport", Integer.TYPE)

            // The device counts as supported if either feature code returns true. The second code
            // is queried only when the first returns false.
            method.invoke(clazz, 8) as Boolean ||
                method.invoke(clazz, 32) as Boolean
        }.getOrDefault(false)
    }

    // Xiaomi

    @SuppressLint("DiscouragedApi")
    private fun getXiaomiNotchArea(activity: Activity, orientation: ScreenOrientation): ObstructionArea? {
        if (!hasMiuiNotch()) {
            return null
        }

        return runCatching {
            val id = activity.resources.getIdentifier("notch_height", "dimen", "android")
            val idWidth = activity.resources.getIdentifier("notch_width", "dimen", "android")

            val notchHeight: Int
            val notchWidth: Int

            // The system notch_height and notch_width dimensions are used only when both exist.
            // Otherwise the sizes come from a table keyed on Build.MODEL, where unlisted models
            // get 0 and so no area.
            if (id > 0 && idWidth > 0) {
                notchHeight = activity.resources.getDimensionPixelSize(id)
                notchWidth = activity.resources.getDimensionPixelSize(idWidth)
            } else {
                notchHeight = when (Build.MODEL) {
                    "Mi 8", "MI 8 Explorer Edition",
                    "MI 8 UD" -> 89

                    "Redmi 6 Pro" -> 89

                    "MI8Lite" -> 82

                    "MI 8 SE" -> 85

                    "POCO F1" -> 86
                    else -> 0
                }

                notchWidth = when (Build.MODEL) {
                    "MI 8 Explorer Edition" -> 560

                    "Mi 8" -> 560

                    "POCO F1" -> 588

                    "Redmi 6 Pro" -> 352

                    "MI 8 SE" -> 540

                    "MI 8 UD" -> 560

                    "MI8Lite" -> 296
                    else -> 0
                }
            }

            createNotchArea(
                activity,
                orientation,
                notchHeight,
                notchWidth
            )
        }.getOrNull()
    }

    private fun hasMiuiNotch(): Boolean {
        return runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val declaredMethod = systemProperties.getDeclaredMethod("getInt", String::class.java, Integer.TYPE).apply {
                isAccessible = true
            }
            // The integer property ro.miui.notch is read with a default of 0. Only the value 1
            // counts as a notch, and any reflection failure counts as none.
            declaredMethod.invoke(null, "ro.miui.notch", 0) as Int == 1
        }.getOrDefault(false)
    }

    override suspend fun getObstructions(
        activity: Activity,
        orientation: ScreenOrientation
    ): List<ObstructionArea>? {
        // Manufacturer strings must match exactly and with the same case, so at most one vendor
        // helper runs per call.
        val rect = when (environmentInfo.deviceInfo.manufacturer) {
            "smartisan" -> getSmartisanNotchArea(activity, orientation)
            "OPPO" -> getOppoNotchArea(activity, orientation)
            "vivo" -> getVivoNotchArea(activity, orientation)
            "HUAWEI", "HONOR" -> getHuaweiNotchArea(orientation, activity)
            "Xiaomi" -> getXiaomiNotchArea(activity, orientation)
            else -> null
        }

        // A found notch becomes a one-element list. Null leaves the answer to whichever provider
        // is asked next, such as the following entry in a ChainObstructionsProvider.
        return if (rect != null) {
            getLogger().warnWithMarker(logger, "Display obstructions are retrieved from custom manufacturer API")
            listOf(rect)
        } else {
            null
        }
    }
}
