/*
 * Adapts an AdMob rewarded ad to the mediation layer by intercepting its load result and its
 * full-screen events. innerLoadCallback gets the load result and, for a verified ad, builds ad
 * info on a background task, then posts the rest of the setup to run later. That later step hands
 * the ad to the caller, wraps its paid-event listener, saves the ad's existing full-screen
 * callback as fullScreenListener and installs fullScreenContentCallback in its place. Each
 * full-screen event is reported to getListener() or the ad context first, then forwarded to the
 * saved callback. The dismissed flag is cleared on every load and set on the first dismissal, and
 * release puts the saved callback back on the ad.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class AdMobRewardedAdapter extends AdWrapperBase<AHAdMobRewardedAd> {
    /**
     * Holds the callback the ad had before this adapter installed its own (read in
     * onAdLoadedInternal); events are passed on to it after internal handling, and release
     * restores it on the ad.
     */
    public FullScreenContentCallback fullScreenListener;
    // Guards against handling the dismissal more than once.
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * Recreated by setPaidEventListener on each load; releasePaidEventHelper releases the previous
     * helper first and again on release, so at most one is held at a time.
     */
    public AdLoadJob paidEventHelper = null;
    /**
     * Rewarded config for AdMob from the registry, loaded in the constructor and again in
     * reloadAdapter; initRewardParams passes it into the reward tracking params.
     */
    public AdMobRewardedConfig adapter;

    /**
     * Caller's own load callback, taken from the params in the constructor; failures reach it
     * directly from innerLoadCallback, successes through notifyLoaded.
     */
    @Nullable
    public RewardedAdLoadCallback externalLoadCallback;

    public FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (getListener() != null) {
                getListener().onAdClicked();
            }
            if (fullScreenListener != null) {
                fullScreenListener.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // A second dismissal, for example from dismissOnMain after the SDK already dismissed,
            // returns here; onAdLoaded clears the flag so the next ad's dismissal is handled.
            if (dismissed.get()) {
                return;
            }
            dismissed.set(true);
            super.onAdDismissedFullScreenContent();
            if (getListener() != null) {
                getListener().onAdClosed();
            }
            // Cleanup is registered with the event bus against the fullscreen-limit, blocked and
            // closed events rather than run here; with no event bus, cleanup is not reached from
            // this method.
            if (eventBus != null) {
                eventBus.onAnyEvent(new AdEvent2[]{AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                        AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                        AdEvent2.ON_AD_BLOCKED,
                        AdEvent2.ON_AD_CLOSED}, () -> cleanup());
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenListener != null) {
                fullScreenListener.onAdFailedToShowFullScreenContent(adError);
            }
            // After a failed show the callback is detached and the wrapper's ad reference cleared
            // before notifyShowFailed, so no further events arrive from this ad.
            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }
            notifyShowFailed();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (fullScreenListener != null) {
                fullScreenListener.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            if (adContext != null) {
                adContext.onAdShown();
            }
            // Reward params are built just before onAdDisplayed and only when a listener exists,
            // because initRewardParams reads the request id and placement from getListener().
            if (getListener() != null) {
                initRewardParams();
                getListener().onAdDisplayed(adRef.get().getAdMobRewardedAd());
            }
            // notifyShown is tied to the saved callback, so it does not fire when the ad had no
            // callback of its own.
            if (fullScreenListener != null) {
                fullScreenListener.onAdShowedFullScreenContent();
                notifyShown();
            }
        }

        public final void initRewardParams() {
            // Wraps the displayed ad weakly together with request id, placement and config;
            // getListener() must be non-null when this runs.
            rewardParams = TrackerFactory.instance.create(new MediationRewardParams<>(new WeakReference<>(adRef.get().getAdMobRewardedAd()), getListener().getRequestData().getRequestId(), getListener().getRequestData().getPlacement(), adapter, null));
        }

        private Unit cleanup() {
            // The dismissal is forwarded to the saved callback on a later run, while the callback
            // detach and ad clearing below happen now; Unit is returned to fit the Kotlin lambda
            // the event bus takes.
            ClassChecker.runLater(this::dispatchDismissed);
            if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null) {
                adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }
            if (adRef.get() != null) {
                adRef.get().setRewardedAd(null);
            }
            return Unit.INSTANCE;
        }

        private void dispatchDismissed() {
            // notifyDismissed, like notifyShown, depends on a saved callback being present.
            if (fullScreenListener != null) {
                fullScreenListener.onAdDismissedFullScreenContent();
                notifyDismissed();
            }
        }
    };

    public RewardedAdLoadCallback innerLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Failures only reach the caller's callback; no adapter state is changed.
            super.onAdFailedToLoad(loadAdError);
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);

            clearLoadState();

            // Clearing the flag here lets the newly loaded ad's dismissal be handled even if a
            // previous ad was dismissed.
            dismissed.set(false);
            startLoad();

            DirectMediationAdNotVerifyReason notVerifyReason = MibeFenCore.instance.getNotVerifyReason();

            // With no wrapper, or when the core reports a not-verify reason, the ad goes straight
            // to the caller without ad-info or callback setup; a reason is also reported as a
            // verification failure with AdSdk.NONE when an ad context exists.
            if (adRef == null || adRef.get() == null || notVerifyReason != null) {
                notifyLoaded(rewardedAd);
                if (notVerifyReason != null && adContext != null) {
                    adContext.reportNotVerified(new AdVerificationFailure((AdFormat.REWARDED), rewardedAd.getAdUnitId(), adRef != null ? adRef.get() : null, AdSdk.NONE, null, ahListener, notVerifyReason));
                }
            } else {
                if (rewardedAd.getResponseInfo() != null) {
                    responseId = rewardedAd.getResponseInfo().getResponseId();
                }
                if (adContext != null) {
                    adContext.setLoaded(true);
                }
                // Stored in the wrapper now so the background task can read it through adRef.
                adRef.get().setRewardedAd(rewardedAd);

                // Picks the first adapter response with no error and a non-empty class name; for
                // responses [A failed, B ok, C ok] the result is B, and with none it falls back to
                // the AdMob SDK name.
                String adapterClassName = null;
                if (rewardedAd.getResponseInfo() != null) {
                    for (AdapterResponseInfo adapterResponseInfo : rewardedAd.getResponseInfo().getAdapterResponses()) {
                        AdError adError = adapterResponseInfo.getAdError();
                        String className = adapterResponseInfo.getAdapterClassName();
                        if (adError == null && !TextUtils.isEmpty(className)) {
                            adapterClassName = className;
                            break;
                        }
                    }
                }

                String adapterName = adapterClassName == null ? AdSdk.ADMOB.getName() : adapterClassName;

                RewardedAd rewardedAdForWrapper = rewardedAd;
                String finalAdapterClassName = adapterName;

                // handleLoadedWithAdapter runs in the background task; the second lambda receives
                // the task's result and posts onAdLoadedInternal through ClassChecker.runLater.
                BackgroundTaskRunner.getInstance().run(new BackgroundTask(() -> {
                            handleLoadedWithAdapter(rewardedAdForWrapper, finalAdapterClassName);
                        }),
                        (result) -> {
                            handleLoadedAsync(rewardedAdForWrapper, result);
                        });
            }
        }

        private void handleLoadedWithAdapter(RewardedAd rewardedAdForWrapper, String finalAdapterClassName) {
            // Stops if the wrapper was cleared while the task was queued.
            if(adRef == null || adRef.get() == null) {
                return;
            }
            AdInfo2 adInfo = createAdInfo(adRef.get(), null, null);
            AdInfoReporter.applyResponseInfo(rewardedAdForWrapper.getResponseInfo(), adInfo);
            AdInfoReporter.applyAdapterInfo(rewardedAdForWrapper, adInfo, finalAdapterClassName);
            initAdInfo(adRef.get().getAdMobRewardedAd(), adInfo, finalAdapterClassName);
            // A blocked ad stops here, before the network unit is set and before the listener
            // hears onAdLoaded.
            if (handleBlocked(cachedHolder, AdFormat.REWARDED)) return;
            setAdNetworkUnit(cachedHolder.getCachedResult());
            if (getListener() != null) {
                getListener().onAdLoaded(cachedHolder.getSyncObject());
            }
        }

        private void handleLoadedAsync(RewardedAd rewardedAd, Object result) {
            ClassChecker.runLater(() -> {
                onAdLoadedInternal(rewardedAd);
            });
        }

        private void onAdLoadedInternal(RewardedAd rewardedAd) {
            notifyLoaded(rewardedAd);
            setPaidEventListener(rewardedAd);
            // The ad's own callback must be read before attachFullScreenCallback replaces it;
            // reversing the order would save this adapter's callback and make it forward events to
            // itself.
            fullScreenListener = rewardedAd.getFullScreenContentCallback();
            attachFullScreenCallback();
        }

        public final void setPaidEventListener(RewardedAd rewardedAd) {
            releasePaidEventHelper();
            // The helper gets the ad's paid-event listener getter and setter with the event params
            // and bus; the old helper is released first.
            paidEventHelper = new AdLoadJob(
                    rewardedAd::getOnPaidEventListener,
                    (l) -> {
                        rewardedAd.setOnPaidEventListener(l);
                        return Unit.INSTANCE;
                    },
                    adEventParams,
                    eventBus,
                    null
            );
        }
    };


    public AdMobRewardedAdapter(@NonNull MediationParams params) {
        super(params);
        loadAdapter();
        // The params' load callback is cast to RewardedAdLoadCallback, so a callback of another
        // type throws here.
        externalLoadCallback = (RewardedAdLoadCallback) params.getLoadCallback();
        initContext();
    }

    @Override
    public void onShowRequested() {
    }

    public final void releasePaidEventHelper() {
        if (paidEventHelper != null) {
            paidEventHelper.release();
            paidEventHelper = null;
        }
    }

    public final void loadAdapter() {
        adapter = (AdMobRewardedConfig) AdManagerRegistry.getInstance().getAdapterConfig(AdSdk.ADMOB, AdFormat.REWARDED);
    }

    @Nullable
    @Override
    public Object getInnerLoadCallback() {
        return innerLoadCallback;
    }

    private void dismissFullScreenContent() {
        // Goes through the same dismissed check as an SDK dismissal, so only the first of the two
        // has effect.
        fullScreenContentCallback.onAdDismissedFullScreenContent();
    }

    @Override
    public void attachFullScreenCallback() {
        // Nothing is attached unless the wrapper, its AdMob ad and a listener all exist.
        if (adRef.get() == null || adRef.get().getAdMobRewardedAd() == null || getListener() == null)
            return;
        adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenContentCallback);
    }

    @Override
    public void reloadAdapter() {
        super.reloadAdapter();
        loadAdapter();
    }

    @Override
    public void registerEvents() {
        // Blocking at display time dismisses the ad through dismissOnMain.
        eventDataList.add(new EventData(AdEvent2.ON_AD_BLOCKING_ON_DISPLAY, this::dismissOnMain));
    }

    @Nullable
    @Override
    public Object getLoadCallbackObject() {
        return getInnerLoadCallback();
    }

    @NonNull
    public AdInfo2 createAdInfo(AHAdMobRewardedAd rewardedAd, String name, Object data) {
        // The name and data arguments are not read; adUnitId is refreshed from the real ad when
        // present, otherwise its previous value is used.
        RewardedAd realAd = rewardedAd.getAdMobRewardedAd();
        if(realAd != null) {
            adUnitId = realAd.getAdUnitId();
        }
        return new AdInfo2(AdSdk.ADMOB, realAd, AdFormat.REWARDED, adUnitId);
    }

    @Override
    public void release() {
        // The saved callback is put back before fullScreenListener is nulled below, since nulling
        // first would lose it.
        if (adRef.get() != null && adRef.get().getAdMobRewardedAd() != null && getListener() != null) {
            adRef.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenListener);
        }
        fullScreenListener = null;
        innerLoadCallback = null;
        fullScreenContentCallback = null;
        externalLoadCallback = null;
        dismissed.set(false);
        releasePaidEventHelper();
        super.release();
    }

    /**
     * onLoadFinished sits in finally so the context hears of it even if the caller's callback
     * throws; onLoadSucceeded runs only when a caller callback exists, and the wrapper is updated
     * only if no exception escapes.
     */
    public final void notifyLoaded(@NonNull RewardedAd ad) {
        try {
            if (externalLoadCallback != null) {
                externalLoadCallback.onAdLoaded(ad);
                onLoadSucceeded();
            }
        } finally {
            if (adContext != null) {
                adContext.onLoadFinished();
            }
        }
        if (adRef.get() != null) {
            adRef.get().setRewardedAd(ad);
        }
    }

    public final Unit dismissOnMain(boolean blocked) {
        try {
            // Runs the dismissal through ClassChecker.runNow and logs any exception instead of
            // throwing; the Unit return fits the Kotlin function type used in registerEvents.
            ClassChecker.runNow(this::dismissFullScreenContent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return Unit.INSTANCE;
    }
}
