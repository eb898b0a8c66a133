/*
 * Combines the measurers from several factories into one CompositeHtmlMeasurer, and returns null
 * when no factory is given or none yields a measurer.
 */
package io.bidmachine.rendering.measurer

import android.content.Context

class CompositeHtmlMeasurerFactory(private val measurerFactories: List<MeasurerFactory>?) : HtmlMeasurerFactory {

    override fun createHtmlMeasurer(context: Context): HtmlMeasurer? {
        if (measurerFactories.isNullOrEmpty()) {
            return null
        }
        val applicationContext = context.applicationContext
        return measurerFactories
            .mapNotNull { factory ->
                try {
                    factory.createHtmlMeasurer(applicationContext)
                } catch (ignore: Throwable) {
                    null
                }
            }
            .ifEmpty { null }
            ?.let { CompositeHtmlMeasurer(it) }
    }

}
