/*
 * Maps analytics event names to the shared property groups they need and collects values for those
 * groups. The static block fills a HashMap once at class load, and it is only read afterwards.
 * resolveSharedProperties looks up an event's groups and fills a JSONObject only for CONSENT, UMP
 * and DEVICE_DYNAMIC, reading privacy, UMP and device-profile providers. The other groups are
 * listed in the table but add nothing here, and putIfAbsent keeps the first value written for any
 * key.
 */
package com.drateno.mas.analytics;

import com.drateno.mas.deviceprofile.Yodo1MasDeviceProfileProvider;
import com.drateno.mas.helper.Yodo1MasPrivacy;
import com.drateno.mas.impl.ump.Yodo1MasUmpHelper;
import com.drateno.mas.impl.ump.util.Yodo1MasUmpUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 属性分组路由器 — 声明式事件→属性组映射
 * <p>
 * 按 getGroupsForEvent(eventName) 查表，仅收集当前事件需要的共享属性组值。
 *
 * @see Yodo1MasPropertyGroup 属性组定义
 */
public final class Yodo1MasPropertyGroupResolver {

    /** 事件名 → 属性组集合的映射表（静态初始化时构建） */
    private static final Map<String, EnumSet<Yodo1MasPropertyGroup>> EVENT_GROUPS = new HashMap<>();

    static {
        // 完整事件: SESSION+MEDIATION+NETWORK+DEVELOPER+USER_IDENTITY+CONSENT+UMP+REVENUE+DEVICE_DYNAMIC
        EnumSet<Yodo1MasPropertyGroup> full = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.MEDIATION,
                Yodo1MasPropertyGroup.NETWORK,
                Yodo1MasPropertyGroup.DEVELOPER,
                Yodo1MasPropertyGroup.USER_IDENTITY,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.REVENUE,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        // The same EnumSet instance is shared by all four events, and getGroupsForEvent returns it
        // directly, so changing the returned set changes the groups for all four.
        EVENT_GROUPS.put("adShow", full);
        EVENT_GROUPS.put("adClicked", full);
        EVENT_GROUPS.put("adImpression", full);
        EVENT_GROUPS.put("adRewardEarned", full);

        // 关闭事件：不含 DEVELOPER/USER_IDENTITY
        EnumSet<Yodo1MasPropertyGroup> closed = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.MEDIATION,
                Yodo1MasPropertyGroup.NETWORK,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.REVENUE,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        // Compared with the full set, DEVELOPER and USER_IDENTITY are absent.
        EVENT_GROUPS.put("adClosed", closed);

        // 广告质量事件：需要广告信息上下文，但不需要 Consent/UMP/DeviceDynamic。
        EnumSet<Yodo1MasPropertyGroup> quality = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.MEDIATION,
                Yodo1MasPropertyGroup.NETWORK
        );
        // None of these three groups is collected by resolveSharedProperties, so it returns an
        // empty object for the quality events.
        EVENT_GROUPS.put("adQualityBlocked", quality);
        EVENT_GROUPS.put("adQualityAnalyzed", quality);
        EVENT_GROUPS.put("adQualityTimeout", quality);

        // SESSION_FORMAT+CONSENT+UMP+DEVICE_DYNAMIC
        EnumSet<Yodo1MasPropertyGroup> noAdType = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        // adLoadCalled, adReadyChecked and adRequestV2 list the same four groups but use separate
        // EnumSet instances.
        EVENT_GROUPS.put("adLoadCalled", noAdType);

        // SESSION_FORMAT+MEDIATION+NETWORK+CONSENT+UMP+DEVICE_DYNAMIC
        EnumSet<Yodo1MasPropertyGroup> showCalled = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.MEDIATION,
                Yodo1MasPropertyGroup.NETWORK,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        EVENT_GROUPS.put("adShowCalled", showCalled);

        EnumSet<Yodo1MasPropertyGroup> readyChecked = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        EVENT_GROUPS.put("adReadyChecked", readyChecked);

        // SESSION_FORMAT+CONSENT+UMP+DEVICE_DYNAMIC
        EnumSet<Yodo1MasPropertyGroup> noAdTypeFormat = EnumSet.of(
                Yodo1MasPropertyGroup.SESSION_FORMAT,
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        EVENT_GROUPS.put("adRequestV2", noAdTypeFormat);

        // 上下文为主，无广告
        EnumSet<Yodo1MasPropertyGroup> context = EnumSet.of(
                Yodo1MasPropertyGroup.CONSENT,
                Yodo1MasPropertyGroup.UMP,
                Yodo1MasPropertyGroup.DEVICE_DYNAMIC
        );
        // Without SESSION_FORMAT, this event gets only consent, UMP and device-profile values.
        EVENT_GROUPS.put("deviceProfile", context);
    }

    private Yodo1MasPropertyGroupResolver() {
        // no instances
    }

    /**
     * 根据事件名返回对应的属性组集合（声明式映射）
     *
     * @param eventName 事件名（如 "adShow"、"adClosed"）
     * @return 该事件需要的属性组集合；未注册事件返回 null（未映射）
     */
    public static EnumSet<Yodo1MasPropertyGroup> getGroupsForEvent(String eventName) {
        // Unregistered names return null; resolveSharedProperties treats that as returning no
        // properties.
        return EVENT_GROUPS.get(eventName);
    }

    /**
     * First writer wins: groups are visited in enum declaration order, so a key written by an
     * earlier group is not overwritten by a later one, such as a device-profile entry with the
     * same name.
     */
    private static void putIfAbsent(JSONObject props, String key, Object value) {
        try {
            if (key == null || value == null) {
                return;
            }
            if (props.has(key)) {
                return;
            }
            props.put(key, value);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 按属性组声明式收集并写入共享属性
     *
     * @param eventName 事件名（通过 getGroupsForEvent 查表）
     * @return 收集到的共享属性；未注册事件返回空对象
     */
    public static JSONObject resolveSharedProperties(String eventName) {
        JSONObject props = new JSONObject();
        EnumSet<Yodo1MasPropertyGroup> groups = getGroupsForEvent(eventName);
        // An unregistered event yields an empty object, not null, so callers can always merge the
        // result.
        if (groups == null) {
            return props;
        }
        for (Yodo1MasPropertyGroup group : groups) {
            switch (group) {
                case CONSENT:
                    // The try in putIfAbsent covers only has and put, so an exception thrown by
                    // these getter calls is not caught here.
                    putIfAbsent(props, "GDPRValue", Yodo1MasPrivacy.getInstance().getGDPRValueForAnalytics());
                    putIfAbsent(props, "COPPAValue", Yodo1MasPrivacy.getInstance().getCOPPAValueForAnalytics());
                    putIfAbsent(props, "CCPAValue", Yodo1MasPrivacy.getInstance().getCCPAValueForAnalytics());
                    break;

                case UMP:
                    // Both UMP values are read fresh on each call, so every event reflects the
                    // current consent state.
                    putIfAbsent(props, "isEUCountry", Yodo1MasUmpUtil.isEUCountry());
                    putIfAbsent(props, "umpConsentStatus", Yodo1MasUmpHelper.getInstance().getConsentStatusString());
                    break;

                case DEVICE_DYNAMIC:
                    // Entries with a null key or value are dropped by putIfAbsent.
                    Map<String, Object> deviceProfileProps = Yodo1MasDeviceProfileProvider.getInstance().getAdEventProperties();
                    for (Map.Entry<String, Object> entry : deviceProfileProps.entrySet()) {
                        putIfAbsent(props, entry.getKey(), entry.getValue());
                    }
                    break;
                // 其余属性组不在此处收集
                default:
                    // SESSION_FORMAT, MEDIATION, NETWORK, DEVELOPER, USER_IDENTITY and REVENUE end
                    // up here and add no keys.
                    break;
            }
        }
        return props;
    }
}
