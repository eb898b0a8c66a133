package display.cutout

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import felis.support.DisplaySize

/**
 * Return `true` if this app is running on a device with android 28+
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.P)
internal fun isAtLeastP(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}

/**
 * Returns a display size that's potentially swapped width/height if the width is larger than the height
 */
internal fun DisplaySize.toPortrait(): DisplaySize{
    // Only a strictly wider size is swapped, e.g. 2400x1080 becomes 1080x2400; a square or
    // portrait size is returned as the same instance.
    if (width > height){
        return DisplaySize(width = height, height = width)
    }
    return this
}
