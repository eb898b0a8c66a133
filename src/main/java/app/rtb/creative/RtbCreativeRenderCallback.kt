package app.rtb.creative

import ads.errors.AdShowErrorReason

/**
 * The show-failure message is never null; the renderer sends "" when the error has none.
 * Expand and collapse do nothing unless an adapter acts on them (the HB_RENDERER banner does).
 */
interface RtbCreativeRenderCallback {
    fun onShown()
    fun onShowFailed(reason: AdShowErrorReason, message: String)
    fun onClicked()
    fun onClosed()
    fun onCompleted()
    fun onExpanded() {}
    fun onCollapsed() {}
}
