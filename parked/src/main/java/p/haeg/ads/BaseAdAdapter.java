/*
 * Verifies one mediated ad and reports whether it is blocked. The constructor derives the ad
 * format, registers full-screen duration and click timers on the event bus, and builds the block
 * checker, which is fed by the inner adListener, and the viewability tracker. initialize must then
 * create the ad wrapper before startVerification wires the wrapper, tracker and checker together.
 * Callbacks from the checker arrive through adListener, which extracts URLs from the ad content,
 * asks the checker about them and reports blocked, not-blocked or not-analyzed results to the ad
 * context. The blocked and reportSent fields hold that outcome until destroy releases everything
 * and resets them.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.adapter.VerificationStatus;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData;
import com.mibefen.sdk.engine.features.rbu.AdReportResultInfo;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseAdAdapter extends AdRequestResult {

	/**
	 * Taken from the request's feature params in the constructor; the timers and both helpers
	 * depend on it, so it is assigned first.
	 */
	public final AdFormat adFormat;
	/**
	 * Set only by adListener.onAdBlocked and cleared by destroy; exposed through
	 * adListener.isBlocked.
	 */
	public boolean blocked = false;
	/**
	 * Not final because destroy releases and nulls it; the users here check for null first, except
	 * startVerification, which must run before destroy.
	 */
	public AdContextInfo viewabilityTracker;
	public AdWrapper adWrapper;
	/**
	 * Set as soon as reportBlockedAd runs, even when there is no ad context to receive the report;
	 * cleared by destroy.
	 */
	public boolean reportSent = false;
	public final AdDescriptor blockChecker;
	/**
	 * Registered on the event bus only for full-screen formats and otherwise left null; destroy
	 * unregisters and clears it.
	 */
	public EventData<Long> durationTimer;
	/**
	 * Works like durationTimer, but for the click-threshold event, and calls
	 * onClickThresholdExceeded.
	 */
	public EventData<ClickThresholdData.ClickThresholdItem> clickTimer;
	/**
	 * Field initializers run after super() returns and before the constructor body, so this
	 * listener already exists when the constructor hands it to AdDescriptor.
	 */
	public final AdVerificationListener adListener = new AdVerificationListener() {

		@Override
		public void onVerificationCompleted() {
			completeVerification();
		}

		@Override
		public void onAdContentReady() {
			// Only the first content-ready call proceeds; later calls return at once because the
			// processed flag is already set.
			if (getProcessedFlag().get()) {
				return;
			}
			getProcessedFlag().set(true);
			extractAndNotifyFilterData();
			// URL extraction runs on the background executor, so the filter data above is posted
			// before the block decision, and the media type below may be posted while that task is
			// still running.
			BackgroundExecutor.getInstance().execute(new BackgroundTask(this::extractAndNotifyMediaType));
			if (adWrapper != null) {
				getEventBus().post(AdEventType.ON_AD_MEDIA_TYPE_EXTRACTED, adWrapper.getMediaType());
			}

		}

		private void extractAndNotifyMediaType() {
			// Reads the field into a local, so a later null assignment by destroy cannot change
			// the wrapper partway through this run.
			AdWrapper adWrapper = BaseAdAdapter.this.adWrapper;
			if (adWrapper == null) {
				return;
			}
			boolean prForward = false;
			String sourceCode = adWrapper.getTitle();
			// An empty title, or a title with no URL matching the registry's patterns, counts as
			// no content; prForward then stays false, so the ad is reported as not blocked.
			if (TextUtils.isEmpty(sourceCode)) {
				BaseAdAdapter.this.blockChecker.onNoContent();
			} else {
				Set<String> urls = UrlExtractor.extractUrls(sourceCode, AdManagerRegistry.getInstance().getUrlPatterns());
				if (!urls.isEmpty()) {
					prForward = checkBlocked(urls);
				} else {
					BaseAdAdapter.this.blockChecker.onNoContent();
				}
			}
			reportVerificationResult(prForward);
		}

		public final boolean checkBlocked(Set<String> urls) {
			try {
				return checkBlockedSet(urls);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			}
		}

		public final void reportVerificationResult(boolean prForward) {
			AdNetworkParams adNetworkParams = getParams();
			if (adNetworkParams == null) {
				return;
			}
			AdContext adContext = adNetworkParams.getAdContext();
			if (adContext != null && adWrapper != null) {
				AdInfo adInfo = adNetworkParams.getAdInfo();
				Object ad = (adInfo != null) ? adInfo.getAdView() : null;
				AdSdk adSdk = adWrapper.getAdSdk();
				String adId = adWrapper.getAdUnitId();
				AHListener ahListener = adNetworkParams.getListener();
				AdFilterData adFilterData = adWrapper.getFilterData();
				// A house campaign is reported as not analyzed whatever prForward is; for example,
				// a house campaign with prForward true still goes to onAdNotAnalyzed. Otherwise
				// only an unblocked result is reported here, and a blocked one produces no call
				// from this method.
				if (adFilterData != null && adFilterData.isHouseCampaign()) {
					adContext.onAdNotAnalyzed(new AdVerificationFailure(BaseAdAdapter.this.adFormat, adId, ad, adSdk, adWrapper.resolveAdName(null), ahListener, DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN));
				} else if (!prForward) {
					adContext.onAdNotBlocked(new AdVerificationFailure(BaseAdAdapter.this.adFormat, adId, ad, adSdk, adWrapper.resolveAdName(null), ahListener));
				}
			}
		}

		public final void extractAndNotifyFilterData() {
			AdWrapper adWrapper = BaseAdAdapter.this.adWrapper;
			if (adWrapper != null) {
				AdFilterData filterData = adWrapper.getFilterData();
				if (filterData != null) {
					getEventBus().post(AdEventType.ON_AD_FILTER_DATA_EXTRACTED, filterData);
				}
			}
		}

		@Override
		public boolean isReportSent() {
			return reportSent;
		}

		@Override
		public boolean isBlocked() {
			return blocked;
		}

		@Override
		public void onAdInfoReceived(String placementId, String extraData) {
			BaseAdAdapter.this.onAdInfoReceived(placementId, extraData);
		}

		@Override
		public void onInfoUpdated(String info) {
			if (viewabilityTracker != null) {
				viewabilityTracker.updateInfo(info);
			}
		}

		@Override
		public void onAdBlocked(@NonNull WeakReference<WebView> adWebView, @NonNull Set<AdBlockReason> adVerificationFailureReasons, @Nullable String requestId, @Nullable String lineItemId) {
			// Tracking stops before the flag is set and listeners are told; then the reasons are
			// posted as an array and reported with an empty video-reason set.
			if (viewabilityTracker != null) {
				viewabilityTracker.stopTracking();
			}
			blocked = true;
			notifyBlocked();
			getEventBus().post(AdEventType.ON_AD_BLOCKED, adVerificationFailureReasons.toArray(new AdBlockReason[adVerificationFailureReasons.size()]));
			reportBlockedAd(adWebView, adVerificationFailureReasons, new HashSet<>(), requestId, lineItemId);
		}

		@Override
		public void reportBlockedAd(@NonNull WeakReference<WebView> adWebView, @NonNull Set<AdBlockReason> adVerificationFailureReasons, @NonNull Set<AdBlockReason> adVerificationVideoFailureReasons, @Nullable String requestId, @Nullable String lineItemId) {
			// Marked sent before the ad context is checked, so isReportSent turns true even when
			// no report goes out; the ad name comes from the WebView only if the weak reference
			// still holds it, otherwise resolveAdName receives null.
			reportSent = true;
			if (getParams().getAdContext() != null) {
				getParams().getAdContext().onAdBlocked(
						getParams().getAdInfo().getAdView(),
						BaseAdAdapter.this.adFormat,
						adWrapper.getAdSdk(),
						adWrapper.resolveAdName(adWebView.get()),
						adWrapper.getAdUnitId(),
						getParams().getListener(),
						adVerificationFailureReasons,
						adVerificationVideoFailureReasons,
						requestId,
						lineItemId
				);
			}
		}
	};

	/**
	 * Delegates with viewability enabled.
	 */
	public BaseAdAdapter(@NonNull AdNetworkParams adNetworkParams, @NonNull AdNetworkRequest adNetworkRequest, boolean preLoad) {
		this(adNetworkParams, adNetworkRequest, preLoad, true);
	}

	public BaseAdAdapter(@NonNull AdNetworkParams adNetworkParams, @NonNull AdNetworkRequest adNetworkRequest, boolean preLoad, boolean viewabilityEnabled) {
		super(adNetworkParams, adNetworkRequest);
		this.adFormat = adNetworkRequest.getFeaturesParams().getAdFormat();
		// Must follow the adFormat assignment, because both timers test
		// adFormat.isFullScreenFormat().
		startTimers();
		// The config data is passed as null when the params carry no ad network config.
		this.blockChecker = new AdDescriptor(adListener, adFormat, adNetworkParams.getContext(), adNetworkParams.getAdSession(), adNetworkParams.getAdInfo().getAdView(), adNetworkParams.getAdNetworkConfig() != null ? adNetworkParams.getAdNetworkConfig().getConfigData() : null, null, preLoad);
		this.viewabilityTracker = new AdContextInfo(adFormat, adNetworkParams.getAdInfo().getAdView(), getEventBus(), adNetworkParams.getViewabilityConfig(), getAdRequestData().getPlayerSettings(), viewabilityEnabled, adNetworkParams.getAdInfo().getExtras());
	}

	public final void startTimers() {
		startDurationTimer();
		startClickTimer();
	}

	public void initialize(@Nullable Object resolvedAd, @NonNull AdInfo adInfo, @Nullable AdFormatType adType, AdVerificationConfig config) {
		// The wrapper is built first because startVerification passes adWrapper to both the
		// tracker and the block checker.
		initAdWrapper(resolvedAd, adInfo);
		startVerification(adInfo.getAdUnitId(), adType, config);
	}

	public abstract void initAdWrapper(Object object, AdInfo adInfo);

	public void onAdInfoReceived(String placementId, String extraData) {
	}

	@Override
	public void onActivityAttached(@Nullable Activity activity) {
		// Dereferences adWrapper without a check, so this may only be called after initAdWrapper
		// and before destroy.
		adWrapper.onActivityAttached(activity);
		super.onActivityAttached(activity);
	}

	@Override
	public void verify() {
		blockChecker.verify();
	}

	public final void startDurationTimer() {
		if (adFormat.isFullScreenFormat()) {
			durationTimer = new EventData<>(AdEventType.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, this::onDurationExceeded);
			getEventBus().register(durationTimer);
		}
	}

	/**
	 * Sends a block report with no video reasons, request id or line item id, and resolves the ad
	 * name without a WebView; unlike reportBlockedAd, it leaves reportSent unchanged.
	 */
	public final void reportBlock(Set<AdBlockReason> adVerificationFailureReasons) {
		if (getParams().getAdContext() != null) {
			getParams().getAdContext().onAdBlocked(
					getParams().getAdInfo().getAdView(),
					adFormat,
					adWrapper.getAdSdk(),
					adWrapper.resolveAdName(null),
					adWrapper.getAdUnitId(),
					getParams().getListener(),
					adVerificationFailureReasons,
					new HashSet<>(),
					null,
					null
			);
		}
	}

	@Override
	public AdResult getAdResult() {
		return blockChecker.getAdResult();
	}

	@Override
	public AdSdk getAdSdk() {
		// Falls back to AdSdk.NONE before initAdWrapper has run or after destroy.
		return adWrapper != null ? adWrapper.getAdSdk() : AdSdk.NONE;
	}

	@Override
	public void resumeTracking() {
		if (viewabilityTracker != null) {
			viewabilityTracker.resumeTracking();
		}
	}

	@Override
	public boolean isTrackingActive() {
		return viewabilityTracker != null && viewabilityTracker.isTracking();
	}

	@Override
	public VerificationStatus getVerificationStatus() {
		// Always DO_NOT_WAIT, whatever the verification state.
		return VerificationStatus.DO_NOT_WAIT;
	}

	@Override
	public void onStop() {
		blockChecker.stop();
	}

	public final void startVerification(@NonNull String providerAdRequestData, @Nullable AdFormatType adType, AdVerificationConfig adVerificationConfig) {
		// The tracker is set up, configured and given the request info before blockChecker.attach
		// receives it together with the wrapper.
		viewabilityTracker.setup(providerAdRequestData, adWrapper, adType, adVerificationConfig);
		viewabilityTracker.setConfig(getRequest().getDetails().getConfig());
		viewabilityTracker.updateInfo(getRequest().getInfo());
		blockChecker.attach(adWrapper, viewabilityTracker);
	}

	@Override
	public void destroy() {
		// The helpers are released and the wrapper is cleaned up before the timers are
		// unregistered and the flags reset; super.destroy runs last.
		if (this.blockChecker != null) {
			this.blockChecker.release();
		}
		if (this.viewabilityTracker != null) {
			this.viewabilityTracker.release();
			this.viewabilityTracker = null;
		}
		if (this.adWrapper != null) {
			this.adWrapper.cleanup();
			this.adWrapper = null;
		}
		getEventBus().unregister(durationTimer);
		durationTimer = null;
		getEventBus().unregister(clickTimer);
		clickTimer = null;
		blocked = false;
		reportSent = false;
		super.destroy();
	}

	@Override
	public void onAdDisplayed(@Nullable Object ad) {
		if (adWrapper != null) {
			adWrapper.onAdDisplayed();
		}
		super.onAdDisplayed(ad);
	}

	public final void startClickTimer() {
		if (adFormat.isFullScreenFormat()) {
			clickTimer = new EventData<>(AdEventType.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, this::onClickThresholdExceeded);
			getEventBus().register(clickTimer);
		}
	}

	public boolean checkBlockedSet(@NonNull Set<String> scripts) {
		// Short-circuits from left to right: an empty set, a missing wrapper or checker, or a
		// wrapper that is not blockable gives false without consulting blockChecker.isBlocked.
		return !scripts.isEmpty() && adWrapper != null && blockChecker != null && adWrapper.isBlockable() && blockChecker.isBlocked(scripts);
	}

	public uh.j0_2 onDurationExceeded(Long duration) {
		// Stops the checker, records a forced close with the elapsed duration, posts ON_AD_BLOCKED
		// with the single force-close reason and reports it through reportBlock; the blocked flag
		// is not touched.
		blockChecker.stop();
		blockChecker.onForceClose(duration.longValue());
		getEventBus().post(AdEventType.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD});
		Set<AdBlockReason> verificationFailureReasons = new HashSet<>();
		verificationFailureReasons.add(AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD);
		reportBlock(verificationFailureReasons);
		return uh.j0_2.a;
	}

	public uh.j0_2 onClickThresholdExceeded(@Nullable ClickThresholdData.ClickThresholdItem item) {
		// Same sequence as onDurationExceeded, but with the click-threshold item and the
		// clicks-threshold reason.
		blockChecker.stop();
		blockChecker.onClickThreshold(item);
		getEventBus().post(AdEventType.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD});
		Set<AdBlockReason> verificationFailureReasons = new HashSet<>();
		verificationFailureReasons.add(AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD);
		reportBlock(verificationFailureReasons);
		return uh.j0_2.a;
	}

	@Override
	public void onReportResult(@NonNull AdReportResultInfo result, @Nullable AdReportErrorListener adReportErrorListener) {
		if (viewabilityTracker != null) {
			viewabilityTracker.onReportResult(result);
		}
		// When an error listener is given, it is always invoked with null after the tracker has
		// seen the result.
		if (adReportErrorListener != null) {
			adReportErrorListener.onError(null);
		}
	}
}
