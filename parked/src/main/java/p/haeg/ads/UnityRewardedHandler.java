/*
 * Extracts a Unity rewarded ad's creative id and bid token. loadData collects data from the ad
 * object using the config metadata; fetchCid searches the collected set by the CID key and stores
 * the match as rawData through onCidResult. A regex from the config then finds the creative id in
 * rawData. fetchBidToken extracts a tag, strips the first regex match, caches it and returns it
 * encoded. refresh reloads the Unity rewarded config that these steps read.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityRewardedHandler extends AdAdapterBase<Object> {

    public UnityRewardedAd rewardedAd;
    public String bidToken = null;
    public String creativeId;
    public String rawData = null;
    public final AdSdk adSdk;

    public UnityRewardedHandler(AdSdk adSdk) {
        this.adSdk = adSdk;
        initAd();
    }

    @Override
    public void loadData(@NonNull WeakReference<Object> object) {
        // Parsing below runs in the same call, so if the collect callback has not set rawData yet,
        // creativeId stays null and the next loadData tries again.
        if (rawData == null) {
            CallbackUtils.collect(object.get(), rewardedAd.getCidSourceConfig().getActualMd(adSdk, AdFormat.REWARDED), this::fetchCid);
        }
        if (creativeId == null) {
            creativeId = parseCreativeId(rawData);
        }
    }

    @Override
    public void refresh() {
        initAd();
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public Object getData() {
        return rawData;
    }

    @Override
    public void clearData() {
        rawData = null;
        creativeId = null;
    }

    @Nullable
    public final String parseCreativeId(@Nullable String serializedData) {
        if (serializedData == null) {
            return null;
        }

        // The pattern is compiled from the current config on every call, so a refreshed config
        // takes effect immediately.
        Pattern pattern = Pattern.compile(rewardedAd.getCidConfig().getReg());
        Matcher matcher = pattern.matcher(serializedData);

        // The creative id is the value after '=' in the first match
        if (matcher.find()) {
            String found = matcher.group(0);
            if (found != null) {
                // The part after the first '=' is returned, so a match "cid=42" gives "42".
                return found.split("=")[1];
            }
        }
        return null;
    }

    public final void initAd() {
        rewardedAd = (UnityRewardedAd) AdManagerRegistry.getInstance().getConfig(AdSdk.UNITY, AdFormat.REWARDED);
    }

    private void onCidResult(AdResult2 cid) {
        // A null result clears rawData, and a non-null value is cast to String.
        rawData = cid != null ? (String) cid.getValue() : null;
    }

    @Override
    public String fetchBidToken(Object security) {
        // Once a token is cached, the tag is not extracted again, though the token is re-encoded
        // on each call.
        if (!TextUtils.isEmpty(bidToken)) {
            return StringCodec.INSTANCE.encode(bidToken);
        }
        var tag = AdRequestClient.extract(AdObjectType.UNITY_REWARDED_TAG, security, rewardedAd.getTagConfig().getKey(), false, rewardedAd.getTagConfig().getMl(), rewardedAd.getTagConfig().getActualMd(adSdk, AdFormat.REWARDED));
        if (tag == null) {
            return null;
        }
        // Only the first match of the config regex is removed from the tag value.
        bidToken = tag.getValue().replaceFirst(rewardedAd.getTagConfig().getReg(), "");
        return StringCodec.INSTANCE.encode(bidToken);
    }

    private void fetchCid(Set request) {
        AdRequestClient.extractFromSet(AdObjectType.UNITY_REWARDED_CID, request, rewardedAd.getCidConfig().getKey(), rewardedAd.getCidConfig().getMl(), rewardedAd.getCidConfig().getActualMd(adSdk, AdFormat.REWARDED), this::onCidResult);
    }
}
