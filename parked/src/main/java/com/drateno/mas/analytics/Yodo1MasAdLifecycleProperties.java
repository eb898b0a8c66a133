/*
 * Holds the ad-level analytics properties for one round of an ad's lifecycle and turns them into
 * analytics events. syncFromAdapter copies identifiers, network, mediation, placement and the
 * revenue-report flag from an adapter, while the setters and mark methods fill in results, revenue
 * and user interaction. Each track method builds a fresh JSONObject from buildBaseProperties, adds
 * its event-specific keys and passes it to Yodo1MasDataAnalytics.trackEvent. reset returns every
 * field to its starting value and also runs from the constructor, so one instance can be reused
 * for the next round.
 */
package com.drateno.mas.analytics;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.ad.Yodo1MasAdPriceType;

import org.json.JSONObject;

/**
 * 广告全生命周期属性管理器
 * 在同一轮广告生命周期内持有 ad* 概念属性
 * ad* 字段在 syncFromAdapter() 同步，同一轮广告内 ad* 一致
 * 原始 camelCase 字段名 + JSONObject 输出
 * <p>
 * 设计：
 * - buildBaseProperties() 只放 ad* 字段（广告概念 + revenue）+ adType + 条件字段
 * - trackShow/trackClick/trackImpression/trackRewardEarned/trackClosed 各自构建完整属性集并发送事件
 */
public class Yodo1MasAdLifecycleProperties {

    /*---*****----通用字段----********---*/
    private String adSessionId;

    /*---*****----展示结果----********---*/
    private String adResult;
    /**
     * Result and error fields are written by buildBaseProperties only when non-empty, so an empty
     * string set here leaves the key out of the event.
     */
    private String adErrorCode;
    private String adErrorMessage;

    /*---*****----广告变现----********---*/
    private Double revenue;
    private String revenuePrecision;
    /**
     * Starts as true and reset restores true; it is emitted only together with a non-null revenue.
     */
    private boolean revenueValid = true;
    private String currency;

    /*---*****----广告基础信息----********---*/
    private String adType;
    private String adMediation;
    private String adMediationUnitId;
    private String adNetwork;
    private String adNetworkVersion;
    private String adNetworkName;
    private String adNetworkUnitId;
    private String adSource;
    private String adSourceUnitId;
    private String adCreativeId;
    private String adImpressionId;
    private String customData;

    /*---*****----广告生命周期内的状态----********---*/
    private String adPlacement;
    /**
     * Not part of the base properties; trackShow, trackClick, trackImpression and
     * trackRewardEarned append it, but trackClosed does not.
     */
    private boolean revenueReport;
    /**
     * Zero means the ad has not been opened; hasOpened and the viewDurationMs calculation in
     * trackClosed both depend on this.
     */
    private long adOpenTime;
    private boolean wasClicked;
    private boolean rewardGranted;
    private boolean adMultiUnit;
    private String adRoundId;
    /**
     * Boxed so that null means no multi-unit metadata was attached; putIfNotNull then leaves these
     * keys out.
     */
    private Integer adUnitPriority;
    private Integer adPoolReadyCount;

    public Yodo1MasAdLifecycleProperties() {
        // Running reset here keeps the initial state defined in one place.
        reset();
    }

    /**
     * 构建基础属性（只含 ad* 字段 + adType + 条件字段）
     *
     * @return JSONObject 原始 camelCase 字段
     */
    private JSONObject buildBaseProperties() {
        // A new object is built on every call, so keys added by one track method never leak into
        // another event.
        JSONObject props = new JSONObject();

        // adType
        putIfNotNull(props, "adType", adType);

        // adSession
        putIfNotNull(props, "adSessionId", adSessionId);
        // 网络层级
        putIfNotNull(props, "adMediation", adMediation);
        putIfNotNull(props, "adMediationUnitId", adMediationUnitId);

        // adNetwork 广告层级相关
        putIfNotNull(props, "adNetwork", adNetwork);
        putIfNotNull(props, "adNetworkVersion", adNetworkVersion);
        putIfNotNull(props, "adNetworkName", adNetworkName);
        putIfNotNull(props, "adNetworkUnitId", adNetworkUnitId);
        // 广告来源
        putIfNotNull(props, "adSource", adSource);
        putIfNotNull(props, "adSourceUnitId", adSourceUnitId);
        putIfNotNull(props, "adCreativeId", adCreativeId);
        putIfNotNull(props, "adImpressionId", adImpressionId);

        // placement
        putIfNotNull(props, "adPlacement", adPlacement);
        putIfNotNull(props, "customData", customData);

        // 结果/错误（为空时不输出）
        putIfNotBlank(props, "adResult", adResult);
        putIfNotBlank(props, "adErrorCode", adErrorCode);
        putIfNotBlank(props, "adErrorMessage", adErrorMessage);

        // adMulti
        putIfNotNull(props, "adMultiUnit", adMultiUnit);
        putIfNotBlank(props, "adRoundId", adRoundId);
        putIfNotNull(props, "adUnitPriority", adUnitPriority);
        putIfNotNull(props, "adPoolReadyCount", adPoolReadyCount);

        // revenue 仅在已设置时输出
        if (revenue != null) {
            // 广告收益
            putIfNotNull(props, "revenue", revenue);
            putIfNotBlank(props, "revenuePrecision", revenuePrecision);
            // The revenue block only appears once setRevenue has been called; for example revenue
            // 0.012 with no other revenue calls emits revenue 0.012 and revenueValid true, with no
            // precision or currency keys.
            putIfNotNull(props, "revenueValid", revenueValid);
            putIfNotBlank(props, "currency", currency);
        }

        return props;
    }

    /**
     * 仅在值非空时写入
     */
    private static void putIfNotBlank(JSONObject props, String key, String val) {
        // TextUtils.isEmpty treats both null and "" as empty; a whitespace-only string such as " "
        // is still written.
        if (TextUtils.isEmpty(val)) return;
        putIfNotNull(props, key, val);
    }

    /**
     * 安全写入值到 JSONObject（跳过 null）
     */
    private static void putIfNotNull(JSONObject props, String key, Object val) {
        // Skipping null lets callers pass unset boxed fields without checking them first.
        if (key == null || val == null) {
            return;
        }
        // If put fails, for example when JSONObject rejects a NaN or infinite Double, the key is
        // simply left out and event building continues.
        try {
            props.put(key, val);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Marks the round as multi-unit; priority and pool count are then always emitted, while a null
     * or empty round id is left out by putIfNotBlank.
     */
    public void attachMultiUnitMetadata(int adUnitPriority, int adPoolReadyCount, @Nullable String adRoundId) {
        this.adMultiUnit = true;
        this.adRoundId = adRoundId;
        this.adUnitPriority = adUnitPriority;
        this.adPoolReadyCount = adPoolReadyCount;
    }

    /*---*****----public get method----********---*/
    public String getAdNetworkName() {
        return adNetworkName;
    }

    public Integer getAdPoolReadyCount() {
        return adPoolReadyCount;
    }

    public String getAdRoundId() {
        return adRoundId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public String getAdType() {
        return adType;
    }

    public Integer getAdUnitPriority() {
        return adUnitPriority;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getRevenue() {
        return revenue;
    }

    /**
     * True only after markAdOpened, until reset sets the open time back to zero.
     */
    public boolean hasOpened() {
        return adOpenTime > 0;
    }

    public boolean isAdMultiUnit() {
        return adMultiUnit;
    }

    public boolean isRewardGranted() {
        return rewardGranted;
    }

    /*---*****----ad lifecycle method----********---*/
    public void markAdOpened() {
        // Start time for viewDurationMs in trackClosed; calling this again restarts the measured
        // duration.
        this.adOpenTime = System.currentTimeMillis();
    }

    public void markClicked() {
        this.wasClicked = true;
    }

    public void markRewardGranted() {
        this.rewardGranted = true;
    }

    /**
     * Clears every field, including revenueValid back to true, so nothing from a previous ad round
     * reaches the next round's events.
     */
    public void reset() {
        // 通用
        adSessionId = null;
        // ad* 基础字段
        adType = null;
        adMediation = null;
        adMediationUnitId = null;
        adNetwork = null;
        adNetworkVersion = null;
        adNetworkName = null;
        adNetworkUnitId = null;
        adSource = null;
        adSourceUnitId = null;
        adCreativeId = null;
        adImpressionId = null;
        adPlacement = null;
        customData = null;
        adResult = null;
        adErrorCode = null;
        adErrorMessage = null;
        // revenue
        revenue = null;
        revenuePrecision = null;
        revenueValid = true;
        currency = null;
        revenueReport = false;
        // 生命周期状态
        adOpenTime = 0L;
        wasClicked = false;
        rewardGranted = false;
        adMultiUnit = false;
        adRoundId = null;
        adUnitPriority = null;
        adPoolReadyCount = null;
    }

    public void setAdCreativeId(String adCreativeId) {
        this.adCreativeId = adCreativeId;
    }

    public void setAdErrorCode(String adErrorCode) {
        this.adErrorCode = adErrorCode;
    }

    public void setAdErrorMessage(String adErrorMessage) {
        this.adErrorMessage = adErrorMessage;
    }

    public void setAdImpressionId(String adImpressionId) {
        this.adImpressionId = adImpressionId;
    }

    public void setAdMediation(String adMediation) {
        this.adMediation = adMediation;
    }

    public void setAdMediationUnitId(String adMediationUnitId) {
        this.adMediationUnitId = adMediationUnitId;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public void setAdNetworkName(String adNetworkName) {
        this.adNetworkName = adNetworkName;
    }

    public void setAdNetworkUnitId(String adNetworkUnitId) {
        this.adNetworkUnitId = adNetworkUnitId;
    }

    public void setAdNetworkVersion(String adNetworkVersion) {
        this.adNetworkVersion = adNetworkVersion;
    }

    public void setAdPlacement(String adPlacement) {
        this.adPlacement = adPlacement;
    }

    public void setAdResult(String adResult) {
        this.adResult = adResult;
    }

    public void setAdSessionId(String adSessionId) {
        this.adSessionId = adSessionId;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public void setAdSourceUnitId(String adSourceUnitId) {
        this.adSourceUnitId = adSourceUnitId;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /*---*****----data setter----********---*/

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Once set, the whole revenue block is emitted, even for 0.0, because buildBaseProperties only
     * checks for null.
     */
    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setRevenuePrecision(String revenuePrecision) {
        this.revenuePrecision = revenuePrecision;
    }

    public void setRevenueReport(boolean revenueReport) {
        this.revenueReport = revenueReport;
    }

    public void setRevenueValid(boolean revenueValid) {
        this.revenueValid = revenueValid;
    }

    /**
     * Overwrites the adapter-derived fields only; result and error, revenue, precision, validity,
     * currency, open time, click and reward flags and multi-unit metadata keep their current
     * values.
     */
    public void syncFromAdapter(Yodo1MasAdAdapterBase adapterBase) {
        // A null adapter leaves every field as it was.
        if (adapterBase == null) return;

        // ad* - JSONObject 独立输出，原始 camelCase 字段名
        if (adapterBase.adType != null) {
            adType = adapterBase.adType.getName();
        }

        // session
        this.adSessionId = adapterBase.adSessionId;
        // network
        this.adNetwork = adapterBase.advertCode;
        this.adNetworkVersion = adapterBase.sdkVersion;
        this.adNetworkName = adapterBase.getNetworkName();
        // Prefers the source unit id and falls back to the network unit id; for example a source
        // id of "" with a network id of "u1" gives "u1".
        this.adNetworkUnitId = !TextUtils.isEmpty(adapterBase.adSourceUnitId)
                ? adapterBase.adSourceUnitId
                : adapterBase.adNetworkUnitId;
        this.adSourceUnitId = adapterBase.adSourceUnitId;
        // Empty strings are turned into null here because putIfNotNull would otherwise emit them
        // as "".
        this.adCreativeId = !TextUtils.isEmpty(adapterBase.adCreativeId)
                ? adapterBase.adCreativeId
                : null;
        this.adImpressionId = !TextUtils.isEmpty(adapterBase.adImpressionId)
                ? adapterBase.adImpressionId
                : null;

        // mediation
        if (adapterBase.getPriceType() == Yodo1MasAdPriceType.Mediation) {
            // In mediation mode the adapter's advertCode fills both adNetwork and adMediation.
            this.adMediation = adapterBase.advertCode;
            this.adSource = !TextUtils.isEmpty(adapterBase.adSource) ? adapterBase.adSource : null;
            this.adMediationUnitId = adapterBase.getAdUnitId();
        } else {
            // Outside mediation the mediation name is fixed and the unit id is cleared, but
            // adSource is not touched and keeps any earlier value.
            this.adMediation = "DRATENO";
            this.adMediationUnitId = null;
        }

        // placement
        if (adapterBase.adType != null) {
            // A missing, empty or "default" placement is replaced by the ad type's default
            // placement; any other value, such as "level_end", is kept as is.
            this.adPlacement = !TextUtils.isEmpty(adapterBase.placement)
                    && !"default".equals(adapterBase.placement)
                    ? adapterBase.placement
                    : adapterBase.adType.getDefaultPlacement();
        }

        // custom
        this.customData = adapterBase.customData;
        // With a null adType, adType, adPlacement and revenueReport all keep their previous
        // values.
        if (adapterBase.adType != null) {
            // revenue
            this.revenueReport = Yodo1MasDataAnalytics.getRevenueReportByAdType(adapterBase.adType);
        }
    }

    /*---*****----事件发送方法----********---*/

    /**
     * adClicked - 用户点击广告
     * 属性集：带 adType + ad* 完整属性
     */
    public void trackClick() {
        // Each call sends a separate event; nothing here prevents repeated clicks from being
        // tracked.
        JSONObject props = buildBaseProperties();
        putIfNotNull(props, "revenueReport", revenueReport);
        Yodo1MasDataAnalytics.trackEvent("adClicked", props);
    }

    /**
     * adClosed - 广告关闭，关闭来源为 "network"
     */
    public void trackClosed() {
        // Delegates so the close-source fallback is handled in one place.
        trackClosed("network");
    }

    /**
     * adImpression - 广告展示至用户
     * 属性集：带 adType + ad* 完整属性
     */
    public void trackImpression(boolean isLastValidResultBlock) {
        JSONObject props = buildBaseProperties();
        putIfNotNull(props, "revenueReport", revenueReport);
        // When the flag is false the adClose key is left out entirely rather than written as
        // false.
        if (isLastValidResultBlock) {
            putIfNotNull(props, "adClose", true);
        }
        Yodo1MasDataAnalytics.trackEvent("adImpression", props);
    }

    /**
     * adRewardEarned - 用户获取到奖励
     * 属性集：带 adType + ad* 完整属性
     * 不重置 rewardGranted
     */
    public void trackRewardEarned() {
        JSONObject props = buildBaseProperties();
        // adComplete is always true here; this method does not check rewardGranted itself.
        putIfNotNull(props, "adComplete", true);
        putIfNotNull(props, "revenueReport", revenueReport);
        Yodo1MasDataAnalytics.trackEvent("adRewardEarned", props);
    }

    /**
     * adShow - 广告尝试展示
     * 属性集：带 adType + ad* 完整属性
     */
    public void trackShow() {
        JSONObject props = buildBaseProperties();
        putIfNotNull(props, "revenueReport", revenueReport);
        Yodo1MasDataAnalytics.trackEvent("adShow", props);
    }

    /**
     * adClosed - 带展示时长、点击与奖励状态；关闭来源为空时使用 "network"。
     */
    public void trackClosed(@Nullable String closeSource) {
        // For example, opened at 1000 ms and closed at 4500 ms gives 3500; if markAdOpened was
        // never called, the duration is 0.
        long viewDuration = adOpenTime > 0
                ? System.currentTimeMillis() - adOpenTime
                : 0L;

        JSONObject props = buildBaseProperties();
        putIfNotNull(props, "viewDurationMs", viewDuration);
        putIfNotNull(props, "wasClicked", wasClicked);
        // The event key is isRewarded, taken from rewardGranted, which this method does not clear.
        putIfNotNull(props, "isRewarded", rewardGranted);
        // A null or empty closeSource falls back to "network".
        putIfNotNull(props, "adCloseSource", TextUtils.isEmpty(closeSource) ? "network" : closeSource);
        Yodo1MasDataAnalytics.trackEvent("adClosed", props);
    }
}
