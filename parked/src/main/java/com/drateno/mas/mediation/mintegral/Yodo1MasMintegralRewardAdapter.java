/*
 * Adapts a Mintegral reward video handler to the mediation base class. loadRewardAdvert creates a
 * new handler for each load, attaches the adapter's one shared listener and starts loading. The
 * listener turns SDK events into base-class callbacks: load, error, open, earned and close.
 * Loading must come first, because showRewardAdvertFromActivity does nothing unless the current
 * handler reports ready.
 */
package com.drateno.mas.mediation.mintegral;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

public class Yodo1MasMintegralRewardAdapter extends Yodo1MasRewardAdapterBase {

    /**
     * Handler from the latest load. It is null before the first load and after destroy, and
     * isRewardAdLoaded reads it.
     */
    private MBRewardVideoHandler rewardAd;

    public Yodo1MasMintegralRewardAdapter(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    @Override
    public void destroy() {
        // After the base cleanup, clearing the handler makes isRewardAdLoaded return false from
        // then on.
        super.destroy();
        if (rewardAd != null) {
            rewardAd = null;
        }
    }

    @Override
    public boolean isRewardAdLoaded() {
        return rewardAd != null && rewardAd.isReady();
    }

    @Override
    public void loadRewardAdvert(@NonNull final Activity activity) {
        super.loadRewardAdvert(activity);

        final String adUnitId = getAdUnitId();
        // With no unit id the method returns silently after the base call, so no load or error
        // callback follows.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        // A second call during a load returns early, so the handler in flight is not replaced
        // while its callbacks still read rewardAd.
        if (rewardStatus == Yodo1MasAdapterBase.AdvertStatus.LOADING) {
            return;
        }

        Yodo1MasLog.d(TAG, "method: loadRewardAdvert, loading reward ad...");
        rewardStatus = Yodo1MasAdapterBase.AdvertStatus.LOADING;
        // Marks when the load started; the load callbacks report getAdLoadDuration().
        adLoadStartTimeStamp = System.currentTimeMillis();

        // A new handler on every load; the second constructor argument is passed as null.
        rewardAd = new MBRewardVideoHandler(activity,null, adUnitId);
        rewardAd.setRewardPlus(true);
        rewardAd.setRewardVideoListener(rewardAdLister);
        rewardAd.load();
    }

    @Override
    public void showRewardAdvertFromActivity(@NonNull Activity activity) {
        super.showRewardAdvertFromActivity(activity);

        // When no ad is ready, the show request is ignored and no error callback is raised.
        if (isRewardAdLoaded()) {
            Yodo1MasLog.d(TAG, "method: showRewardAdvert, show reward ad...");
            rewardAd.show();
        }
    }

    /**
     * One listener instance is shared by every handler this adapter creates, so callbacks read the
     * current rewardAd field rather than the handler that fired.
     */
    private final RewardVideoListener rewardAdLister = new RewardVideoListener() {

        @Override
        public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
            // Load completion is reported here rather than in onLoadSuccess. The handler is
            // null-checked because destroy may already have cleared it.
            String message = "method: onVideoLoadSuccess, unitId: " + mBridgeIds.getUnitId() +
                    " requestId: " + (rewardAd != null ? rewardAd.getRequestId() : null);
            Yodo1MasLog.d(TAG, message);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getYodo1MediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, mBridgeIds.getUnitId(),
                    true, getAdLoadDuration(), null, null);

            if (rewardAd != null) {
                // The creative id and request id are stored before callbackLoad, so both are in
                // place when the load is reported.
                applyNetworkCreativeId(rewardAd.getCreativeIdWithUnitId());
                adImpressionId = rewardAd.getRequestId();
            }
            callbackLoad(adRequestResult);
        }

        @Override
        public void onLoadSuccess(MBridgeIds mBridgeIds) {
            // Log only; the load is reported from onVideoLoadSuccess.
            String message = "method: onLoadSuccess, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + (rewardAd != null ? rewardAd.getRequestId() : null);
            Yodo1MasLog.d(TAG, message);
        }

        @Override
        public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
            String message = "method: onVideoLoadFail, unitId: " + mBridgeIds.getUnitId() + ", message: " + errorMsg
                    + " requestId: " + (rewardAd != null ? rewardAd.getRequestId() : null);
            Yodo1MasLog.d(TAG, message);

            // The TAG is wrapped in braces around the message. The load-failure code -600202 keeps
            // it apart from the show-failure code -600201.
            message = TAG + ":{" + message + "}";
            Yodo1MasError error = new Yodo1MasError(-600202, message);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getYodo1MediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, mBridgeIds.getUnitId(),
                    false, getAdLoadDuration(), "0", errorMsg);
            // The failure request result carries "0" and the SDK error text, the same values used
            // to build it.
            callbackError(error, 0, errorMsg, adRequestResult);
        }

        @Override
        public void onAdShow(MBridgeIds mBridgeIds) {
            String message = "method: onAdShow, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);
            callbackOpen();
        }

        @Override
        public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
            String message = "method: onShowFail, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);

            message = TAG + ":{" + message + "}";
            // A show failure passes an empty message and no request result, since it is not tied
            // to a load attempt.
            Yodo1MasError error = new Yodo1MasError(-600201, message);
            callbackError(error, 0, "", null);
        }

        @Override
        public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
            // The reward is granted only for a complete view, and callbackEarned fires before
            // callbackClose.
            if (rewardInfo.isCompleteView()) {
                Yodo1MasLog.d(TAG, "will callback Earned");
                callbackEarned();
            }
            String message = "method: onAdClose, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);
            callbackClose();
        }

        @Override
        public void onVideoComplete(MBridgeIds mBridgeIds) {
            String message = "method: onVideoComplete, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);
        }

        @Override
        public void onEndcardShow(MBridgeIds mBridgeIds) {
            String message = "method: onEndcardShow, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);
        }

        @Override
        public void onVideoAdClicked(MBridgeIds mBridgeIds) {
            String message = "method: onVideoAdClicked, unitId: " + mBridgeIds.getUnitId()
                    + " requestId: " + rewardAd.getRequestId();
            Yodo1MasLog.d(TAG, message);
        }
    };

}
