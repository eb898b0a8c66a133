/*
 * Native ad wrapper for AdSdk.MINTEGRAL. It keeps a weak reference to the ad, the ad info, and a
 * NativeAdWrapper built from the registry's native config. Title, call to action and ad instance
 * come from that NativeAdWrapper, while unit id, placement, config and mediation SDK come from the
 * ad info; body and advertiser are always null.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class MintegralNativeAdapter extends NativeAdapterBase {

	public final WeakReference<Object> adRef;
	public final AdInfo adData;
	public final NativeAdWrapper nativeWrapper;

	public MintegralNativeAdapter(Object ad, AdInfo adData) {
		// Weak, so this wrapper does not keep the ad alive; cleanup clears it.
		this.adRef = new WeakReference<>(ad);
		this.adData = adData;
		this.nativeWrapper = new NativeAdWrapper((MintegralNativeAd) AdManagerRegistry.getInstance().getConfig(AdSdk.MINTEGRAL, AdFormat.NATIVE), adData.getMediationSdk(), AdFormat.NATIVE, AdObjectType.MINTEGRAL_NATIVE_OBJECT);
	}

	@Override
	public void onActivityAttached(Activity activity) {
	}

	@Nullable
	@Override
	public String getBody() {
		return null;
	}

	@NonNull
	@Override
	public AdSdk getAdSdk() {
		return AdSdk.MINTEGRAL;
	}

	@Override
	public void release() {
		nativeWrapper.release();
	}

	@Nullable
	@Override
	public ViewGroup getAdContainer() {
		if (adData.getAdView() instanceof ViewGroup) {
			return (ViewGroup) adData.getAdView();
		}
		return null;
	}

	@NonNull
	@Override
	public String getAdUnitId() {
		return adData.getAdUnitId();
	}

	@Nullable
	@Override
	public String getAdvertiser() {
		return null;
	}

	@Override
	public void onAdClicked() {

	}

	@Nullable
	@Override
	public AdInstance<?> getAdInstance() {
		return nativeWrapper;
	}

	@Override
	public AdFormatType getAdType() {
		return AdFormatType.NATIVE_AD;
	}

	@Nullable
	@Override
	public String getTitle() {
		return nativeWrapper.getTitle();
	}

	@Nullable
	@Override
	public String getCallToAction() {
		return nativeWrapper.getCallToAction();
	}

	@Override
	public void onAdLoaded(@Nullable Object resolvedAd) {
		// The loaded ad is handed to the native wrapper as a new weak reference.
		nativeWrapper.setAdReference(new WeakReference<>(resolvedAd));
	}

	@Nullable
	@Override
	public String getPlacementId() {
		return adData.getPlacementId();
	}

	@NonNull
	@Override
	public ProgressTracker getAdConfig() {
		return adData.getAdConfig(AdFormat.NATIVE);
	}

	@NonNull
	@Override
	public AdSdk getSdkType() {
		return adData.getMediationSdk();
	}

	@Override
	public void cleanup() {
		Object ad = adRef.get();
		// The hierarchy listener is removed only when the ad is still referenced and is a
		// ViewGroup; the reference, native wrapper and ad info are released either way.
		if (ad instanceof ViewGroup) {
			((ViewGroup) ad).setOnHierarchyChangeListener(null);
		}
		adRef.clear();
		nativeWrapper.cleanup();
		adData.release();
	}

	@Nullable
	@Override
	public String resolveAdName(@Nullable Object ad) {
		// The ad info's name for the mediation SDK and AdSdk.MINTEGRAL wins; an empty or null name
		// falls back to the native wrapper's name.
		return !TextUtils.isEmpty(adData.getAdName(getSdkType(), getAdSdk())) ? adData.getAdName(getSdkType(), getAdSdk()) : nativeWrapper.getAdName();
	}
}
