/*
 * Holds what a block selected: the processor, its clearing value and context.
 */
package ads.block

import ads.selection.SelectionContext
import ads.selection2.AdSelectorProcessor

data class MediationBlockResult(
  val mostValuableProcessor: AdSelectorProcessor?,
  val clearingValue: Double?,
  val selectionContext: SelectionContext
)
