/*
 * Orders element params by their layout zIndex in ascending order, so for zIndex 1 and 3 the 1
 * comes first.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.model.AdElementParams

class ZIndexComparator : Comparator<AdElementParams> {

    override fun compare(firstParams: AdElementParams, secondParams: AdElementParams) =
        compareValues(firstParams.elementLayoutParams.zIndex, secondParams.elementLayoutParams.zIndex)
}
