package creative

import android.content.Context
import android.content.res.Resources
import androidx.core.content.pm.PackageInfoCompat
import app.rtb.creative.CreativeSize

/** App and screen values the RTB request reads from the device. */
object CreativeUtils {
    fun getAppVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    /** The screen size in pixels. */
    fun getScreenSize(context: Context?): CreativeSize =
        (context?.resources ?: Resources.getSystem()).displayMetrics.let { CreativeSize(it.widthPixels, it.heightPixels) }
}
