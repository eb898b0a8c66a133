/*
 * Full-screen counterpart of the embedded contract: show returns nothing, since no view is handed
 * back.
 */
package renderer

import android.app.Activity

interface FullscreenRenderer {

    fun load(
        markup: String,
        activity: Activity,
        listener: FullscreenRendererListener,
        settings: FullscreenRendererSettings
    );

    fun show();

    fun dispose();
}
