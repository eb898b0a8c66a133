/*
 * A RelativeLayout whose children can be sized as a fraction of a base size and placed by rules
 * built from element layout params. Each onMeasure first walks the children that carry
 * PercentLayoutParams, measures the wrap-content ones to learn their natural size, and rewrites
 * their width and height before RelativeLayout does its own pass. PercentLayoutParams.apply must
 * run before measuring. It stores the percents and margins and adds rules that tie each side to a
 * sibling found by name in the handler list, or to the parent. It then turns alignment to both
 * parent sides into centering.
 */
package io.bidmachine.rendering.internal.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import io.bidmachine.rendering.internal.ClickAreaHandler
import io.bidmachine.rendering.model.ElementLayoutParams
import io.bidmachine.rendering.model.SideBindParams
import io.bidmachine.rendering.model.SideType
import kotlin.math.roundToInt

internal class PercentRelativeLayout(context: Context) : RelativeLayout(context) {

    fun measurePercentChildren(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The base for MATCH_PARENT children is the content size. For example, a spec size of 1000
        // with 20 padding on each side gives 960.
        val widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children with any other params type are skipped and left to RelativeLayout alone.
            val layoutParams = child.layoutParams as? PercentLayoutParams ?: continue
            if (layoutParams.widthValue == ViewGroup.LayoutParams.WRAP_CONTENT
                || layoutParams.heightValue == ViewGroup.LayoutParams.WRAP_CONTENT
            ) {
                // Measuring with the original values fills measuredWidth and measuredHeight with
                // the natural size, which calculateDimension uses as the WRAP_CONTENT base. Both
                // axes are measured even when only one of them is wrap-content.
                child.measure(
                    ViewGroup.getChildMeasureSpec(widthMeasureSpec, paddingLeft + paddingRight, layoutParams.widthValue),
                    ViewGroup.getChildMeasureSpec(heightMeasureSpec, paddingTop + paddingBottom, layoutParams.heightValue)
                )
            }
            // This overwrites width and height. The base is always read from widthValue and
            // heightValue, so repeated passes recompute from the original request and do not
            // compound the scaling.
            applyPercentSize(widthSize, heightSize, child, layoutParams)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measurePercentChildren(widthMeasureSpec, heightMeasureSpec)
        // The super call comes after the rewrite, so RelativeLayout measures the children with
        // their scaled sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun applyPercentSize(
        availableWidth: Int,
        availableHeight: Int,
        view: View,
        params: PercentLayoutParams
    ) {
        // Only a percent strictly between 0 and 1 scales. The default 1, zero and out-of-range
        // values leave width as it was.
        if (0f < params.widthPercent && params.widthPercent < 1f) {
            calculateDimension(
                source = params.widthValue,
                maxDimension = availableWidth,
                viewDimension = view.measuredWidth,
                percent = params.widthPercent
            )?.let { params.width = it }
        }

        if (0f < params.heightPercent && params.heightPercent < 1f) {
            calculateDimension(
                source = params.heightValue,
                maxDimension = availableHeight,
                viewDimension = view.measuredHeight,
                percent = params.heightPercent
            )?.let { params.height = it }
        }
    }

    /**
     * A null result means the size is left unchanged. MATCH_PARENT scales the available size, for
     * example 0.5 of 960 gives 480. A positive fixed size scales itself, for example 0.25 of 300
     * gives 75. Any other negative source gives null.
     */
    fun calculateDimension(
        source: Int,
        maxDimension: Int,
        viewDimension: Int,
        percent: Float
    ): Int? {
        val baseDimension = when (source) {
            ViewGroup.LayoutParams.MATCH_PARENT -> maxDimension
            // This is the child's wrap-content size, measured just before scaling. A size of 0
            // yields null.
            ViewGroup.LayoutParams.WRAP_CONTENT -> viewDimension
            else -> if (source > 0) source else return null
        }
        // A zero base, such as a zero available size, gives null rather than 0. For example, 0.333
        // × 100 = 33.3 rounds to 33.
        return if (baseDimension != 0) (percent * baseDimension).roundToInt() else null
    }

    /**
     * widthValue and heightValue keep the requested size, because width and height are overwritten
     * by applyPercentSize.
     */
    internal class PercentLayoutParams(
        val widthValue: Int,
        val heightValue: Int
    ) : LayoutParams(widthValue, heightValue) {

        /**
         * The default 1 means no scaling, since applyPercentSize ignores 1.
         */
        var widthPercent = 1f
            private set
        var heightPercent = 1f
            private set

        /**
         * Margins are set first, then the vertical and horizontal rules. alignCenterRules has to
         * run last because it inspects the rules the binds added.
         */
        fun apply(
            context: Context,
            elementLayoutParams: ElementLayoutParams,
            adFormList: List<ClickAreaHandler>
        ) {
            widthPercent = elementLayoutParams.widthPercent
            heightPercent = elementLayoutParams.heightPercent

            val topSideBindParams = elementLayoutParams.topSideBindParams
            val bottomSideBindParams = elementLayoutParams.bottomSideBindParams

            val leftSideBindParams = elementLayoutParams.leftSideBindParams
            val rightSideBindParams = elementLayoutParams.rightSideBindParams

            setMargins(
                elementLayoutParams.getMarginLeftPx(context),
                elementLayoutParams.getMarginTopPx(context),
                elementLayoutParams.getMarginRightPx(context),
                elementLayoutParams.getMarginBottomPx(context)
            )

            // Vertical layout bind
            if (!tryCenterRule(
                    elementLayoutParams.centerYSideBindParams,
                    RelativeLayout.CENTER_VERTICAL,
                    elementLayoutParams.getWidthPx(context)
                )
            ) {
                // Top and bottom binding is used only when no centering rule was added for this
                // axis.
                bindVertical(topSideBindParams, bottomSideBindParams, adFormList)
            }

            // Horizontal layout bind
            if (!tryCenterRule(
                    elementLayoutParams.centerXSideBindParams,
                    RelativeLayout.CENTER_HORIZONTAL,
                    elementLayoutParams.getHeightPx(context)
                )
            ) {
                bindHorizontal(leftSideBindParams, rightSideBindParams, adFormList)
            }

            alignCenterRules()
        }

        /**
         * The verb is added only when center params exist and otherSize is non-negative. The
         * result tells the caller whether to skip side binding.
         */
        private fun tryCenterRule(params: SideBindParams?, verb: Int, otherSize: Int): Boolean {
            if (otherSize >= 0 && params != null) {
                addRule(verb)
                return true
            }
            return false
        }

        private fun bindHorizontal(
            leftBind: SideBindParams?,
            rightBind: SideBindParams?,
            clickAreaHandlers: List<ClickAreaHandler>
        ) {
            // A left bind to a target's left side uses ALIGN_LEFT. A left bind to any other side
            // uses RIGHT_OF, which places this view after the target.
            bindSide(leftBind, SideType.Left, ALIGN_LEFT, RIGHT_OF, ALIGN_PARENT_LEFT, clickAreaHandlers)
            bindSide(rightBind, SideType.Right, ALIGN_RIGHT, LEFT_OF, ALIGN_PARENT_RIGHT, clickAreaHandlers)
        }

        private fun bindVertical(
            topBind: SideBindParams?,
            bottomBind: SideBindParams?,
            clickAreaHandlers: List<ClickAreaHandler>
        ) {
            bindSide(topBind, SideType.Top, ALIGN_TOP, BELOW, ALIGN_PARENT_TOP, clickAreaHandlers)
            bindSide(bottomBind, SideType.Bottom, ALIGN_BOTTOM, ABOVE, ALIGN_PARENT_BOTTOM, clickAreaHandlers)
        }


        /**
         * Null params add no rule. A bind to the same side type aligns the two edges. Otherwise
         * the complement places the view next to the target. For example, a Top bind to a target's
         * Bottom gives BELOW the target.
         */
        private fun bindSide(
            params: SideBindParams?,
            type: SideType,
            verb: Int,
            complement: Int,
            parentRule: Int,
            clickAreaHandlers: List<ClickAreaHandler>
        ) {
            val sideBind = params ?: return
            val targetView = findTargetView(clickAreaHandlers, sideBind.targetName)
            when (targetView) {
                // An empty name, or a name that matches no handler, falls back to the parent's
                // edge.
                null -> addRule(parentRule)
                else -> addRule(if (sideBind.targetSideType == type) verb else complement, targetView.id)
            }
        }

        /**
         * Null or empty names return null. When several handlers share the name, the first one
         * wins.
         */
        private fun findTargetView(
            clickAreaHandlers: List<ClickAreaHandler>,
            target: String?
        ): View? {
            if (target.isNullOrEmpty()) {
                return null
            }
            return clickAreaHandlers.firstOrNull {
                it.getElementParams().name == target
            }?.getView()
        }

        /**
         * Replaces alignment to both parent sides with centering
         * when the size along that axis is constrained.
         */
        private fun alignCenterRules() {
            // RelativeLayout's rules array is indexed by verb. TRUE marks rules that take no
            // anchor view.
            val rules = rules

            // widthPercent defaults to 1, so this holds unless the percent is at or below 0 and
            // widthValue is MATCH_PARENT or WRAP_CONTENT, which are both negative. Unbound left
            // and right sides, each falling back to the parent, end up centered.
            if ((widthPercent > 0f || widthValue > 0)
                && rules[ALIGN_PARENT_LEFT] == TRUE
                && rules[ALIGN_PARENT_RIGHT] == TRUE
            ) {
                // Set layout_centerHorizontal to true
                removeRule(ALIGN_PARENT_LEFT)
                removeRule(ALIGN_PARENT_RIGHT)
                addRule(CENTER_HORIZONTAL)
            }

            // This mirrors the horizontal case: a top and bottom both pinned to the parent become
            // vertical centering when the height is constrained.
            if ((heightPercent > 0f || heightValue > 0)
                && rules[ALIGN_PARENT_TOP] == TRUE
                && rules[ALIGN_PARENT_BOTTOM] == TRUE
            ) {
                // Set layout_centerVertical to true
                removeRule(ALIGN_PARENT_TOP)
                removeRule(ALIGN_PARENT_BOTTOM)
                addRule(CENTER_VERTICAL)
            }
        }
    }
}
