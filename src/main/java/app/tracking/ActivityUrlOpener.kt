package app.tracking

import android.app.Activity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Reports a click-through that was opened from [activity] by requesting its tracking URLs.
 * Each URL is fetched once in the background; failures are dropped.
 */
class ActivityUrlOpener(private val activity: Activity) {

    fun openTrackingUrls(urls: List<String>) {
        for (url in urls) {
            val request = runCatching { Request.Builder().url(url).build() }.getOrNull() ?: continue
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }

    private companion object {
        val client = OkHttpClient()
    }
}
