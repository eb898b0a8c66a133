/*
 * Adapts an AppLovin banner object to BannerAdapterBase. The banner is held weakly, tracking is
 * delegated to a BannerTracker built from the config and the ad info's SDK, and ids, network and
 * format config are answered from the AdInfo2.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AppLovinBannerAdapter extends BannerAdapterBase {

    public final BannerTracker tracker;
    public final AdInfo2 adInfo;
    /**
     * Weak so the adapter does not keep the banner alive; getViewGroup returns null once it is
     * collected or when it is not a ViewGroup.
     */
    public final WeakReference<Object> adRef;

    public AppLovinBannerAdapter(Object adObject, AdInfo2 adInfo, BannerConfig adapterConfig) {
        this.adRef = new WeakReference<>(adObject);
        this.adInfo = adInfo;
        this.tracker = new BannerTracker(adapterConfig, adInfo.getSdk());
    }

    @Override
    public void onActivityAttached(Activity activity) {

    }

    @Nullable
    @Override
    public String getAdDescription() {
        return null;
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.APPLOVIN;
    }

    @Override
    public void resumeTracking() {
        tracker.resume();
    }

    @Nullable
    @Override
    public ViewGroup getViewGroup() {
        if (adRef.get() instanceof ViewGroup) {
            return (ViewGroup) adRef.get();
        }
        return null;
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adInfo.getAdUnitId();
    }

    @Override
    public void onAdReady() {

    }

    @Nullable
    @Override
    public AdInstance getAdInstance() {
        return tracker;
    }

    @Nullable
    @Override
    public String getTrackingId() {
        return tracker.getTrackingId();
    }

    @Nullable
    @Override
    public String getPlacementId() {
        return null;
    }

    @Override
    public void onAdLoaded(@Nullable Object adObject) {
        // The tracker gets its own weak reference to the loaded object, separate from adRef.
        tracker.setAd(new WeakReference<>(adObject));
    }

    @Nullable
    @Override
    public String getNetworkName() {
        return adInfo.getNetworkName();
    }

    @NonNull
    @Override
    public FormatConfig getFormatConfig() {
        return adInfo.getFormatConfig(AdFormat.BANNER);
    }

    @NonNull
    @Override
    public AdSdk getSdkType() {
        return adInfo.getSdk();
    }

    @Override
    public void release() {
        // The view's hierarchy listener is removed before the reference is cleared, then tracker
        // and ad info are released.
        Object ad = adRef.get();
        if (ad instanceof ViewGroup) {
            ((ViewGroup) ad).setOnHierarchyChangeListener(null);
        }
        adRef.clear();
        tracker.release();
        adInfo.release();
    }

    @Nullable
    @Override
    public String getCreativeId(@Nullable Object loadedAd) {
        // Creative id comes from the ad info when the SDK is MAX and from the tracker otherwise;
        // loadedAd is not read.
        return getSdkType() == AdSdk.MAX ? adInfo.getCreativeId() : tracker.getCreativeId();
    }
}
