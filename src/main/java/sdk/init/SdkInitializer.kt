package sdk.init

import analytics.AnalyticsEvent
import android.content.Context
import androidx.annotation.RestrictTo
import app.callback.ValueCallback

/**
 * Visible only within the library group; implementations also act as a ValueCallback of Context.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface SdkInitializer : ValueCallback<Context> {

    /*
    * Register listener on SDK initialization.
    * */
    fun addInitListener(initListener: AnalyticsEvent)

    /*
    * Unregister listener for SDK initialization.
    * */
    fun removeInitListener(initListener: AnalyticsEvent)

}
