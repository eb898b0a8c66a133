/*
 * Extends AdAdapter with a hook binding it to an Activity and an AdEventListener.
 */
package ad.adapter

import android.app.Activity

interface ActivityAdapterInitializer : AdAdapter {

  fun attach(
    activity: Activity,
    adEventListener: AdEventListener,
  )
}
