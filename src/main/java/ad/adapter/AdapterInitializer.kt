/*
 * Setup hook that takes the application Context, not an Activity.
 */
package ad.adapter

import android.content.Context

interface AdapterInitializer {
  
  fun initialize(applicationContext: Context)
}
