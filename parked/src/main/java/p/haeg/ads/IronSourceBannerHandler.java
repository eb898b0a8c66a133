/*
 * Pulls bid details for an IronSource banner out of the SDK's ad object. loadData formats a config
 * key with the banner id, extracts a JSON string by depth search, and reads a URL-encoded
 * "welvaTia" field as nested JSON. From it, the first entry of seatbid.bid becomes bidObject, and
 * its creative id is taken from "creativeId" or else "crid". bidObject acts as a done flag,
 * clearData resets all three results, and refresh reloads the config from the registry.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class IronSourceBannerHandler extends AdAdapterBase<Object> {

    public IronSourceConfig config;
    public final AdSdk sdk;
    public final AdFormat format;
    public final String adUnitId;

    public JSONObject bidObject;
    public String rawResponse = null;
    public String creativeId = null;

    public IronSourceBannerHandler(IronSourceConfig adSdkConfigSource, AdSdk sdk, AdFormat adFormat, String bannerId) {
        this.config = adSdkConfigSource;
        this.sdk = sdk;
        this.format = adFormat;
        this.adUnitId = bannerId;
    }

    @Override
    public void loadData(@NonNull WeakReference<Object> adObjectRef) {
        // Once a bid has been found, later calls return early; clearData must run before new data
        // can be loaded.
        if (bidObject != null) {
            return;
        }
        try {
            String key = String.format(config.getBannerObjectConfig().getKey(), adUnitId);
            var result = AdRequestClient.extractByDepth(AdObjectType.IRONSOURCE_BANNER_OBJECT, adObjectRef.get(), key, 28);
            if (result == null) {
                return;
            }
            // The raw response is kept even if the parsing below fails or finds no bid.
            rawResponse = result.getValue();
            JSONObject jObject = new JSONObject(result.getValue());
            String welvaTia = jObject.optString("welvaTia");
            // A missing field gives "" from optString, which decodes to "" and skips the parse
            // below.
            welvaTia = URLDecoder.decode(welvaTia, "utf-8");

            if (!TextUtils.isEmpty(welvaTia)) {
                JSONObject jWelvaTiaObject = new JSONObject(welvaTia);
                // seatbid is read as an object holding a bid array, so a seatbid array would throw
                // and be logged.
                if (!jWelvaTiaObject.has("seatbid")) {
                    return;
                }
                JSONObject seatBidObject = jWelvaTiaObject.getJSONObject("seatbid");

                if (!seatBidObject.has("bid")) {
                    return;
                }

                JSONArray bidArray = seatBidObject.getJSONArray("bid");
                if (bidArray.length() > 0) {
                    bidObject = bidArray.getJSONObject(0);
                    // If neither key exists, optString returns "", so creativeId becomes empty
                    // rather than null.
                    creativeId = bidObject.has("creativeId") ? bidObject.optString("creativeId") : bidObject.optString("crid");
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void refresh() {
        initConfig();
    }

    @NonNull
    @Override
    public String getCreativeId() {
        // Callers get "" instead of null before a creative id is known.
        return creativeId == null ? "" : creativeId;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public void clearData() {
        this.bidObject = null;
        this.rawResponse = null;
        this.creativeId = null;
    }

    public final void initConfig() {
        config = (IronSourceConfig) AdManagerRegistry.getInstance().getConfig(AdSdk.IRONSOURCE, AdFormat.BANNER);
    }
}
