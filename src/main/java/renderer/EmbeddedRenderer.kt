/*
 * Renders markup for an activity as an embeddable view, reporting progress through the listener
 * given to load.
 */
package renderer

import android.app.Activity
import android.view.View

interface EmbeddedRenderer {

    fun load(
        markup: String,
        activity: Activity,
        listener: EmbeddedRendererListener,
        settings: EmbeddedRendererSettings
    );

    fun show(): View?;

    fun dispose();
}
