/*
 * Declares what a mediation block exposes to its caller: position, remaining time budget, type,
 * readiness, name and the result runSelection leaves.
 */
package ads.block

import android.app.Activity
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import kotlin.time.Duration

interface MediationBlockContract {
  val index: Int
  val timeout: Duration
  val type: BlockType
  val isReady: Boolean
  val name: String
  fun runSelection(
    activity: Activity,
    selectionContext: SelectionContext,
    selectorControllerContext: SelectorControllerContext,
    callback: MediationBlockResult?
  )

  val result: MediationBlockResult?
}
