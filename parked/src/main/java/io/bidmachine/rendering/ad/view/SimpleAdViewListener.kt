/*
 * Gives the AdViewListener callbacks below empty default bodies, so an implementation overrides
 * only the events it needs and ignores the rest.
 */
package io.bidmachine.rendering.ad.view

import io.bidmachine.rendering.model.BrokenCreativeEvent
import io.bidmachine.rendering.model.ClickData
import io.bidmachine.rendering.model.PrivacySheetParams
import io.bidmachine.util.Error
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.viewabilitytracker.model.ActionEvent

/**
 * As an interface rather than an abstract class, it can be added to a class that already extends
 * another type.
 */
interface SimpleAdViewListener : AdViewListener {

    override fun onAdLoaded(ad: AdView) {
        // no-op
    }

    override fun onAdFailToLoad(ad: AdView, error: Error) {
        // no-op
    }

    override fun onAdShown(ad: AdView) {
        // no-op
    }

    override fun onAdFailToShow(ad: AdView, error: Error) {
        // no-op
    }

    /**
     * componentType and clickData are nullable, so an override must handle clicks that arrive
     * without them.
     */
    override fun onAdClicked(ad: AdView, componentType: SystemComponent?, clickData: ClickData?) {
        // no-op
    }

    override fun onAdAppeared(ad: AdView) {
        // no-op
    }

    override fun onAdDisappeared(ad: AdView) {
        // no-op
    }

    override fun onAdFinished(ad: AdView) {
        // no-op
    }

    override fun onAdExpired(ad: AdView) {
        // no-op
    }

    /**
     * The error argument is nullable, so an override should check it before using it alongside the
     * action event.
     */
    override fun onViewabilityEvent(ad: AdView, actionEvent: ActionEvent, error: Error?) {
        // no-op
    }

    override fun onOpenPrivacySheet(ad: AdView, privacySheetParams: PrivacySheetParams) {
        // no-op
    }

    override fun onBrokenCreativeEvent(ad: AdView, brokenCreativeEvent: BrokenCreativeEvent) {
        // no-op
    }

}
