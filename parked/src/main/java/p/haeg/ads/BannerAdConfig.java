/*
 * Reads the banner section of an ad-network configuration JSON into four detail objects. The
 * constructor passes the whole JSON and the "banner" key to the base class, then uses the "banner"
 * sub-object if one exists. parseAll then builds each field from the "data", "wv", "fno" and
 * "fview" sub-objects. The getters only return those fields, which are all set during
 * construction.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class BannerAdConfig extends AdNetworkConfigBase {

    /**
     * Starts as an empty object so the parse methods never read from a null object when "banner"
     * is absent.
     */
    public JSONObject bannerJson = new JSONObject();
    public RefJsonConfigAdNetworksDetails dataConfig;
    public RefGenericConfigAdNetworksDetails fnoConfig;
    public RefGenericConfigAdNetworksDetails wvConfig;
    public RefGenericConfigAdNetworksDetails fviewConfig;

    public BannerAdConfig(JSONObject jsonObject) {
        super(jsonObject, "banner");
        // Replaced only when the input contains a "banner" object.
        if (jsonObject != null && jsonObject.optJSONObject("banner") != null) {
            bannerJson = jsonObject.optJSONObject("banner");
        }
        parseAll();
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getWvConfig() {
        return wvConfig;
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getFviewConfig() {
        return fviewConfig;
    }

    @NonNull
    public RefGenericConfigAdNetworksDetails getFnoConfig() {
        return fnoConfig;
    }

    @NonNull
    public RefJsonConfigAdNetworksDetails getDataConfig() {
        return dataConfig;
    }

    public final void parseDataConfig() {
        // optJSONObject yields null for a missing or non-object key, so the details constructor
        // may receive null.
        JSONObject data = bannerJson.optJSONObject("data");
        dataConfig = new RefJsonConfigAdNetworksDetails(data);
    }

    public final void parseFviewConfig() {
        JSONObject fview = bannerJson.optJSONObject("fview");
        fviewConfig = new RefGenericConfigAdNetworksDetails(fview);
    }

    public final void parseFnoConfig() {
        JSONObject fno = bannerJson.optJSONObject("fno");
        fnoConfig = new RefGenericConfigAdNetworksDetails(fno);
    }

    public final void parseAll() {
        // Each parser reads its own key independently, so the order only fixes which field is
        // assigned first.
        parseDataConfig();
        parseWvConfig();
        parseFnoConfig();
        parseFviewConfig();
    }

    public final void parseWvConfig() {
        JSONObject wv = bannerJson.optJSONObject("wv");
        wvConfig = new RefGenericConfigAdNetworksDetails(wv);
    }
}
