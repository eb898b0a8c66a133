/*
 * An OkHttp interceptor that can also be handed an Android Context.
 */
package net.quameren

import android.content.Context
import app.callback.Consumer
import okhttp3.Interceptor

interface ContextualInterceptor: Interceptor, Consumer<Context>
