package p.haeg.ads

import org.json.JSONObject

/** @suppress */
class AdMobRewardedParams(
    adMobObj: JSONObject?
) : AdObjectParamsBase(adMobObj, "rewarded")
