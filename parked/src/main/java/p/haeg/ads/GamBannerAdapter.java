/*
 * Holds the banner ad-object configuration. The constructor keeps the "banner" section of the
 * given JSON, then loadConfig parses its "tag" part into jsonConfig and its "obj" part into
 * genericConfig.
 */
package p.haeg.ads;

import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class GamBannerAdapter extends AdConfigData {

	public RefGenericConfigAdNetworksDetails genericConfig;

	public GamBannerAdapter(@Nullable JSONObject adConfigData) {
		super(AdObjectType.GAM_BANNER_CID, null, null);
		// A null argument, or one without "banner", leaves config as the superclass set it.
		if (adConfigData != null && adConfigData.has("banner")) {
			this.config = adConfigData.optJSONObject("banner");
		}
		loadConfig();
	}

	@Override
	public void loadConfig() {
		super.loadConfig();
		parseJsonConfig();
		parseGenericConfig();
	}

	public RefGenericConfigAdNetworksDetails getGenericConfig() {
		return genericConfig;
	}

	public final void parseGenericConfig() {
		// optJSONObject returns null for a missing key, so the details object then receives null.
		JSONObject obj = config.optJSONObject("obj");
		genericConfig = new RefGenericConfigAdNetworksDetails(obj);
	}

	public final void parseJsonConfig() {
		JSONObject tag = config.optJSONObject("tag");
		this.jsonConfig = new RefJsonConfigAdNetworksDetails(tag);
	}

}
