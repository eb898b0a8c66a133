/*
 * Folds an optional update RtbRequest into a main RtbRequest in place and returns the main one.
 * Scalar fields take the update's value when it is non-null. The test flag also depends on
 * GoogleBiddingRequestCache.isTestAds. Impressions are merged field by field. The nested nodes and
 * string sets are handed to RtbRequest.mergeWith in a fixed sequence.
 */
package app.rtb.notification

import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache

open class RtbRequestMerger {
    /**
     * A null updateNode still runs the test-flag rule and every mergeWith call, each with a null
     * argument.
     */
    open fun merge(mainNode: RtbRequest, updateNode: RtbRequest?): RtbRequest {
        // Each of these fields is overwritten only when the update carries a value; a null in the
        // update keeps the main value.
        updateNode?.maxExchangeTimeMillis?.let { mainNode.maxExchangeTimeMillis = it.toInt() }
        updateNode?.auctionType?.let { mainNode.auctionType = it.toInt() }
        updateNode?.allImpressions?.let { mainNode.allImpressions = it.toInt() }
        updateNode?.test?.let { mainNode.test = it.toInt() }
        updateNode?.id?.let { mainNode.id = it }
        // With no test flag in the update, test becomes 1 if test ads are on
        // (GoogleBiddingRequestCache.isTestAds) or the main node is already marked as test, and null otherwise.
        updateNode?.test?.let { mainNode.test = it.toInt() } ?: if (GoogleBiddingRequestCache.isTestAds || mainNode.test == 1) {
            mainNode.test = 1
        } else {
            mainNode.test = null
        }

        // Impressions are taken from the update node when the main node has none
        updateNode?.impressions?.let { updateImpressions ->
            val mainImpressions = mainNode.impressions
            // If the main list is null or empty and the update list is empty, nothing changes.
            if (mainImpressions.isNullOrEmpty().not() || updateImpressions.isNullOrEmpty().not()) {
                // When the main node has no impressions, the update list is adopted as is.
                if (mainImpressions.isNullOrEmpty()) mainNode.impressions = updateNode.impressions
                // Otherwise each main impression takes fields from the first update impression only.
                // Later update impressions are ignored.
                else mainNode.impressions?.forEach { mainImpression ->

                    updateImpressions.firstOrNull()?.let { notificationImpression ->
                        notificationImpression.id?.let { mainImpression.id = it }
                        notificationImpression.isInterstitial?.let { mainImpression.isInterstitial = it.toInt() }
                        notificationImpression.isRewarded?.let { mainImpression.isRewarded = it.toInt() }
                        notificationImpression.tagId?.let { mainImpression.tagId = it }
                        if (notificationImpression.extensionMap != null) mainImpression.mergeExtWith(notificationImpression.extMapOfMap)

                        // Banner is replaced whole, while video below is merged field by field.
                        if (notificationImpression.banner != null) mainImpression.banner = notificationImpression.banner
                        // When both sides have video, each field takes the update value if
                        // non-null and otherwise keeps the main value. With no main video, the
                        // update's video is assigned as is.
                        notificationImpression.video?.let { updateNV ->
                            mainImpression.video?.let { mainIV ->
                                mainImpression.video = mainIV.copy(
                                    mimes = updateNV.mimes ?: mainIV.mimes,
                                    protocols = updateNV.protocols ?: mainIV.protocols,
                                    width = updateNV.width ?: mainIV.width,
                                    height = updateNV.height ?: mainIV.height,
                                    api = updateNV.api ?: mainIV.api,
                                    positionOnScreen = updateNV.positionOnScreen
                                        ?: mainIV.positionOnScreen,
                                    skip = updateNV.skip ?: mainIV.skip,
                                    maxduration = updateNV.maxduration ?: mainIV.maxduration,
                                    skipafter = updateNV.skipafter ?: mainIV.skipafter,
                                )
                            } ?: run {
                                mainImpression.video = updateNV
                            }
                        }

                        // The update floor only fills a missing main floor: main null and update
                        // 0.5 give 0.5, while a main floor of 0.3 stays 0.3.
                        if (mainImpression.bidFloor == null) {
                            notificationImpression.bidFloor?.let { mainImpression.bidFloor = it.toDouble() }
                        }
                    }
                }
            }
        }

        // Node merges run after the impression merge, each receiving the update's part, which may
        // be null.
        mainNode.mergeWith(RtbRequest.NodeType.APP, updateNode?.app)
        mainNode.mergeWith(RtbRequest.NodeType.USER, updateNode?.user)
        mainNode.mergeWith(RtbRequest.NodeType.SITE, updateNode?.site)
        mainNode.mergeWith(RtbRequest.NodeType.SOURCE, updateNode?.source)
        mainNode.mergeWith(RtbRequest.NodeType.DEVICE, updateNode?.device)
        mainNode.mergeWith(RtbRequest.NodeType.REGULATIONS, updateNode?.regulations)
        mainNode.mergeWith(RtbRequest.NodeType.EXTENSIONS, updateNode?.extension)
        mainNode.mergeWith(RtbRequest.SetType.W_SEAT, updateNode?.seatsWhiteList)
        mainNode.mergeWith(RtbRequest.SetType.B_SEAT, updateNode?.seatsBlackList)
        mainNode.mergeWith(RtbRequest.SetType.CUR, updateNode?.allowedCurrencies)
        mainNode.mergeWith(RtbRequest.SetType.W_LANG, updateNode?.languageWhiteList)
        mainNode.mergeWith(RtbRequest.SetType.B_CAT, updateNode?.blockedCategories)
        mainNode.mergeWith(RtbRequest.SetType.B_ADV, updateNode?.blockedAdvertisersByDomain)
        mainNode.mergeWith(RtbRequest.SetType.B_APP, updateNode?.blockedApplications)
        // Returns the same changed mainNode instance, so the caller's reference already holds the
        // merged state.
        return mainNode
    }
}
