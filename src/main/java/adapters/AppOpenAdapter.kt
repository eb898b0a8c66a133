/*
 * App open adapter that adds a show call taking the host Activity.
 */
package adapters

import android.app.Activity

interface AppOpenAdapter : AdAdapter {
    fun show(activity: Activity)
}
