/*
 * Keeps a single process-wide AdsGraph, built from DaggerAdsComponent on the first getInstance
 * call and returned unchanged afterwards.
 */
package ads.di

import android.content.Context
import com.elvelin.inventory.navidad.O7AdsNavidad
import kotlin.jvm.Volatile
import navidad.runtime.NavidadGraph
import navidad.runtime.NavidadGraph2

interface AdsGraph :
    NavidadGraph2,
    NavidadGraph {
    companion object Companion {
        @Volatile
        private var cachedInstance: AdsGraph? = null

        fun getInstance(
            context: Context,
            o7AdsNavidad: O7AdsNavidad,
        ): AdsGraph {
            // This is double-checked locking. The volatile read skips the lock once the graph
            // exists, and the second check inside synchronized stops two threads from each
            // building a graph. The first caller's arguments win.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: DaggerAdsComponent
                    .newBuilder()
                    .create(
                        context = context.applicationContext,
                        o7AdsNavidad = o7AdsNavidad,
                    ).also {
                        cachedInstance = it
                    }
            }
        }
    }

    fun interface SdkFactory {
        fun create(
            context: Context,
            o7AdsNavidad: O7AdsNavidad,
        ): AdsGraph
    }
}
