package app.network

import android.content.Context
import androidx.annotation.RestrictTo
import app.callback.ValueCallback
import okhttp3.Interceptor

/**
 * Context interceptor
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ContextInterceptor : Interceptor, ValueCallback<Context>
