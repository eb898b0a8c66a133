package app.omid.verification

import android.content.Context

/**
 * Loads the OM SDK's service script for the native session context. The script ships with the OM SDK, which is
 * not served (the stand-in in stubs/omid measures nothing), so there is none to load.
 */
internal object OmScriptLoader {
    fun loadScript(context: Context): String? = null
}
