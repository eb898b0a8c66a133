/*
 * Declares the one-step setup hook that an ad adapter runs with an Android Context.
 */
package ads.adapter

import android.content.Context
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) interface AdapterInitializer {
  fun initialize(context: Context)
}
