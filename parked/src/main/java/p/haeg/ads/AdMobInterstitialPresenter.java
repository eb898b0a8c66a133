/*
 * Wraps an AdMob interstitial so the SDK's own load and full-screen callbacks run before the app's
 * callbacks. getAdCallback hands out internalLoadCallback. On a verified load, the ad is stored in
 * adHolder and processed on a background executor. Then, on the main thread, the app's load
 * callback is notified, a paid-event handler is attached, and the ad's existing full-screen
 * callback is saved as externalFullScreenCallback and replaced by internalFullScreenCallback.
 * Full-screen events then go to the listener and to the saved callback. loadingFlag lets dismissal
 * run once per load, and destroy puts the app's callback back on the ad before dropping every
 * reference.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * AdMob interstitial ad manager
 */
public class AdMobInterstitialPresenter extends AdWrapperBase<AHAdMobInterstitialAd> {

    /**
     * Read from the mediation params in the constructor. It receives onAdLoaded through
     * notifyAdLoaded and onAdFailedToLoad directly, and it is null after destroy.
     */
    public InterstitialAdLoadCallback externalLoadCallback;
    /**
     * Set by the first dismissal so that later dismissals return early. It is cleared again by
     * onAdLoaded and by destroy.
     */
    public final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * The callback the ad carried before this presenter replaced it. It is captured in finishLoad
     * and restored onto the ad in destroy.
     */
    public FullScreenContentCallback externalFullScreenCallback;
    /**
     * Holds at most one handler, because attachPaidEventHandler releases the previous one before
     * creating another.
     */
    public AdLoadJob paidEventHandler = null;

    public AdMobInterstitialPresenter(@NonNull MediationParams params) {
        super(params);
        externalLoadCallback = (InterstitialAdLoadCallback) params.getCallback();
        registerCallbacks();
    }

    @Override
    public void onReleaseResources() {
        // nothing to release
    }

    @Override
    public void attachFullScreenCallback() {
        // The internal callback replaces the ad's callback only when an ad is held and a listener
        // exists; otherwise the app's callback stays on the ad.
        if (adHolder.get() != null && adHolder.get().getAdMobInterstitialAd() != null) {
            if (getListener() != null) {
                adHolder.get().getAdMobInterstitialAd().setFullScreenContentCallback(internalFullScreenCallback);
            }
        }
    }

    public final void clearPaidEventHandler() {
        // Copies the field into a local so the null check and the release act on the same
        // reference.
        AdLoadJob paidEventHandler = this.paidEventHandler;
        if (paidEventHandler != null) {
            paidEventHandler.release();
            this.paidEventHandler = null;
        }
    }

    @Nullable
    @Override
    public Object getAdCallback() {
        // The SDK is given the internal callback, so every load result passes through this
        // presenter before reaching externalLoadCallback.
        return internalLoadCallback;
    }

    //region Callbacks
    private void dismissFullScreenCallback() {
        // A block while on display goes down the same path as a user close, including the
        // loadingFlag guard.
        internalFullScreenCallback.onAdDismissedFullScreenContent();
    }

    @Override
    public void registerBlockingCallback() {
        eventData blockingDataOnDisplay = new eventData(AdEvent2.ON_AD_BLOCKING_ON_DISPLAY, this::onAdBlockedOnDisplay);
        blockingCallbacks.add(blockingDataOnDisplay);
    }

    public InterstitialAdLoadCallback internalLoadCallback = new InterstitialAdLoadCallback() {

        public final void attachPaidEventHandler(final InterstitialAd ad) {
            clearPaidEventHandler();
            // AdLoadJob receives a getter and a setter for the ad's paid-event listener. The
            // setter returns Unit.INSTANCE for the Kotlin-typed function.
            paidEventHandler = new AdLoadJob(ad::getOnPaidEventListener, listener -> {
                ad.setOnPaidEventListener(listener);
                return Unit.INSTANCE;
            }, scope, eventBus, null);
        }
        private void scheduleFinish(InterstitialAd ad, Object o) {
            // The background result o is not used; finishLoad is handed to ClassChecker.runOnMain.
            ClassChecker.runOnMain(() -> finishLoad(ad));
        }
        private void finishLoad(InterstitialAd ad) {
            // The order matters. The app's callback must be read before attachFullScreenCallback
            // overwrites it; reversed, externalFullScreenCallback would be the internal callback
            // itself, and each forwarded event would call back into itself.
            notifyAdLoaded(ad);
            attachPaidEventHandler(ad);
            externalFullScreenCallback = ad.getFullScreenContentCallback();
            attachFullScreenCallback();
        }

        private void processLoadedAd(InterstitialAd ad) {
            // Without a held wrapper ad, no reporting happens and finishLoad still follows through
            // scheduleFinish.
            if (adHolder == null || adHolder.get() == null) {
                return;
            }
            String mediatedNetwork;
            // The network name comes from the response's mediation adapter class name, with the
            // AdMob SDK name used when there is no response info.
            if (ad != null && ad.getResponseInfo() != null) {
                mediatedNetwork = ad.getResponseInfo().getMediationAdapterClassName();
            } else {
                mediatedNetwork = AdSdk.ADMOB.getName();
            }
            AdInfo2 adInfo = createAdInfo(adHolder.get(), null, null);
            AdInfoReporter.report(ad.getResponseInfo(), adInfo);
            AdInfoReporter.report(ad, adInfo, mediatedNetwork);
            reportMediation(adHolder.get().getAdMobInterstitialAd(), adInfo, mediatedNetwork);
            // When checkAvailability returns true, processing stops here. Otherwise the cached
            // result goes to onFailure and the listener gets onAdLoaded with the sync object.
            if (checkAvailability(adData, AdFormat.INTERSTITIAL)) {
                return;
            }
            onFailure(adData.getCachedResult());
            if (getListener() != null) {
                getListener().onAdLoaded(adData.getSyncObject());
            }
        }


        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            updateLoadState();
            clearPendingLoad();
            // Clearing the flag re-arms dismissal handling for the newly loaded ad.
            loadingFlag.set(false);
            DirectMediationAdNotVerifyReason notVerifyReason = MibeFenCore.INSTANCE.getNotVerifyReason();
            // The full path runs only when a wrapper ad exists and MibeFenCore gives no not-verify
            // reason.
            if (adHolder != null && adHolder.get() != null && notVerifyReason == null) {
                if (adContext != null) {
                    adContext.setLoaded(true);
                }
                if (interstitialAd.getResponseInfo() != null) {
                    // adIdentifier keeps its previous value when the response has no info.
                    adIdentifier = interstitialAd.getResponseInfo().getResponseId();
                }
                adHolder.get().setInterstitialAd(interstitialAd);
                // The app's onAdLoaded is delayed until processLoadedAd finishes on the background
                // executor.
                BackgroundExecutor.getInstance().execute(new BackgroundTask(() -> processLoadedAd(interstitialAd)), o -> scheduleFinish(interstitialAd, o));
            } else {
                // Fallback path: the app is notified at once and the internal full-screen callback
                // is never attached. A not-verify reason is also reported to adContext with
                // AdSdk.NONE.
                notifyAdLoaded(interstitialAd);
                if (notVerifyReason != null && adContext != null) {
                    AdVerificationFailure data = new AdVerificationFailure(AdFormat.INTERSTITIAL, interstitialAd.getAdUnitId(),
                            adHolder != null ? adHolder.get() : null, AdSdk.NONE,
                            null, ahListener, notVerifyReason);
                    adContext.notifyVerificationFailure(data);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public FullScreenContentCallback internalFullScreenCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            // For example, a user close followed by a posted blocked-on-display dismissal runs
            // only once, because the flag stays true until the next onAdLoaded.
            if (loadingFlag.get()) {
                return;
            }
            loadingFlag.set(true);
            super.onAdDismissedFullScreenContent();
            if (getListener() != null) {
                getListener().onAdClosed();
            }
            if (eventBus != null) {
                // cleanupAfterDismiss is passed to dispatchSync with the four events. When
                // eventBus is null, the app's dismiss callback is never forwarded and the ad stays
                // in the holder.
                eventBus.dispatchSync(new AdEvent2[]{AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdEvent2.ON_AD_BLOCKED, AdEvent2.ON_AD_CLOSED}, () -> cleanupAfterDismiss());
            }
        }

        private void notifyDismissed() {
            if (externalFullScreenCallback != null) {
                externalFullScreenCallback.onAdDismissedFullScreenContent();
                // resetAdState runs only when an external callback exists.
                resetAdState();
            }
        }

        private Unit cleanupAfterDismiss() {
            // The app is notified on the main thread, then the ad is detached from the internal
            // callback and removed from the holder so it cannot be shown again.
            ClassChecker.runOnMain(() -> notifyDismissed());
            if (adHolder.get() != null) {
                InterstitialAd interstitial = adHolder.get().getAdMobInterstitialAd();
                if (interstitial != null) {
                    interstitial.setFullScreenContentCallback(null);
                }
            }
            if (adHolder.get() != null) {
                adHolder.get().setInterstitialAd(null);
            }
            return Unit.INSTANCE;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            // A show failure is forwarded to the app, then the ad is detached and cleared, just as
            // after a dismissal.
            if (externalFullScreenCallback != null) {
                externalFullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adHolder.get() != null) {
                InterstitialAd interstitial = adHolder.get().getAdMobInterstitialAd();
                if (interstitial != null) {
                    interstitial.setFullScreenContentCallback(null);
                }
            }
            if (adHolder.get() != null) {
                adHolder.get().setInterstitialAd(null);
            }
            clearFullScreenState();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            if (adContext != null) {
                adContext.startTracking();
            }
            if (getListener() != null && adData != null) {
                getListener().onAdShowed(adData.getSyncObject());
            }
            if (externalFullScreenCallback != null) {
                externalFullScreenCallback.onAdShowedFullScreenContent();
                // notifyFullScreenShown runs only when the app had its own full-screen callback.
                notifyFullScreenShown();
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (getListener() != null) {
                getListener().onAdClicked();
            }
            if (externalFullScreenCallback != null) {
                externalFullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (externalFullScreenCallback != null) {
                externalFullScreenCallback.onAdImpression();
            }
        }
    };
    //endregion

    @NonNull
    @Override
    public AdInfo2 createAdInfo(AHAdMobInterstitialAd adapterAd, String tag, Object extra) {
        // adUnitId keeps its previous value when the wrapper holds no native ad.
        InterstitialAd nativeInterstitialAd = adapterAd.getAdMobInterstitialAd();
        if (nativeInterstitialAd != null) {
            adUnitId = nativeInterstitialAd.getAdUnitId();
        }
        return new AdInfo2(AdSdk.ADMOB, nativeInterstitialAd, AdFormat.INTERSTITIAL, adUnitId);
    }

    @Override
    public void destroy() {
        if (adHolder.get() != null) {
            InterstitialAd interstitial = adHolder.get().getAdMobInterstitialAd();
            // The app's callback is restored only under the same listener condition used when
            // attachFullScreenCallback replaced it.
            if (interstitial != null && getListener() != null) {
                interstitial.setFullScreenContentCallback(externalFullScreenCallback);
            }
            adHolder.get().releaseResources();
        }
        externalFullScreenCallback = null;
        internalLoadCallback = null;
        internalFullScreenCallback = null;
        externalLoadCallback = null;
        loadingFlag.set(false);
        clearPaidEventHandler();
        super.destroy();
    }

    public final void notifyAdLoaded(@NonNull InterstitialAd ad) {
        try {
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdLoaded(ad);
                // notifyLoadCompleted runs only for an app callback. adContext.onLoadCompleted
                // sits in finally, so it runs even if the app's callback throws.
                notifyLoadCompleted();
            }
        } finally {
            if (adContext != null) {
                adContext.onLoadCompleted();
            }
        }
    }

    // Closes the ad on the main thread when it gets blocked while on display
    public final Unit onAdBlockedOnDisplay(boolean blocked) {
        try {
            // Dismissal is posted to the main thread; any exception from posting is reported, not
            // thrown.
            ClassChecker.postToMain(() -> dismissFullScreenCallback());
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return Unit.INSTANCE;
    }

}
