/*
 * Adapts a Chartboost ad to the banner-adapter contract. The ad object is held weakly, and
 * identity questions are answered from adInfo and the adWrapper adapter. Ids prefer adInfo's
 * values and fall back to the wrapper. destroy tears down the base, the wrapper and the info,
 * while release only releases the wrapper. The creative URL is read according to the wrapper's
 * concrete adapter type.
 */
package p.haeg.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wrapper for Chartboost ad implementations
 */
public class ChartboostAdWrapper extends BaseBannerAdapter implements BannerAdapterContract {


    public final AdInfo2 adInfo;
    public final AdInfoType adListener;
    public final AdAdapterBase<Object> adWrapper;

    public ChartboostAdWrapper(Object adObject, @Nullable List<String> requestedAssets, AdInfo2 adInfo, @Nullable AdInfoType adListener, AdAdapterBase<Object> adWrapper, @Nullable EventBus eventDispatcher) {
        super(requestedAssets, eventDispatcher);
        // A WeakReference lets the ad object be collected even while this wrapper is still alive.
        setAdReference(new WeakReference<Object>(adObject));
        this.adInfo = adInfo;
        this.adListener = adListener;
        this.adWrapper = adWrapper;
    }

    @NonNull
    @Override
    public String resolveAdId(@Nullable Object placement) {
        // Example: an id of null or "" from adInfo makes the wrapper's fallback id the result.
        String adUnitId = adInfo.getAdId(getAdSdkForInfo(), getAdSdk());
        if (adUnitId != null && !adUnitId.isEmpty()) {
            return adUnitId;
        }
        return adWrapper.getFallbackId();
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Nullable
    @Override
    public String getAdUnitName() {
        return adWrapper.getDisplayName();
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.CHARTBOOST;
    }

    @NonNull
    @Override
    public AdFormatInfo getAdFormatInfo() {
        return adInfo.getFormatInfo(AdFormat.INTERSTITIAL);
    }

    @Override
    public void destroy() {
        super.destroy();
        adWrapper.destroyAd();
        adInfo.release();
    }

    @Override
    public void release() {
        adWrapper.release();
    }

    @Nullable
    @Override
    public String getAdUnitLabel() {
        return adWrapper.getLabel();
    }

    @NonNull
    @Override
    public AdContentFormat getStatus() {
        // A null wrapper yields UNKNOWN rather than throwing.
        return adWrapper != null ? adWrapper.getContentFormat() : AdContentFormat.UNKNOWN;
    }

    @Nullable
    @Override
    public String getCreativeId() {
        // This wrapper exposes no creative id.
        return null;
    }

    @Nullable
    @Override
    public String getPlacement() {
        return adInfo.getPlacement();
    }

    @Nullable
    @Override
    public String getCreativeUrl() {
        // Only the two Chartboost adapter types carry a URL; any other wrapper type gives null.
        if (adWrapper instanceof ChartboostAdapter) {
            return ((ChartboostAdapter) adWrapper).getUrl();
        } else if (adWrapper instanceof ChartboostMediationAdapter) {
            return ((ChartboostMediationAdapter) adWrapper).getUrl();
        }
        return null;
    }

    @Override
    public void onAdLoaded(@Nullable Object o) {
        // An Activity passed in wins, then the current activity. When neither exists, the
        // wrapper's reference is left unchanged.
        if (o instanceof Activity) {
            adWrapper.setReference(new WeakReference<>(o));
        } else if (getActivity() != null) {
            adWrapper.setReference(new WeakReference<>(getActivity()));
        }
    }

    @Nullable
    @Override
    public AdInstance<?> getWrapper() {
        return adWrapper;
    }

    @Nullable
    @Override
    public AdInfoType getListener() {
        return adListener;
    }

    @NonNull
    @Override
    public AdSdk getAdSdkForInfo() {
        return adInfo.getAdSdk();
    }
}
