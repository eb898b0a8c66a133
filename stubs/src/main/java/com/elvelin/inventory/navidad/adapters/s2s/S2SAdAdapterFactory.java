/*
 * Stand-in (not part of the SDK): an icon ad network's adapter module, under one of the class names that
 * ads/di/AdapterFactoryLoader loads (test class path only). As network "standin" with implementation S2S it builds the
 * game-wall grid's IconAdAdapter: it "loads" at once and its icon is taken from the placement's parameters
 * ("id", "iconUrl", "name"); "show" reports the ad shown.
 */
package com.elvelin.inventory.navidad.adapters.s2s;

import ad.adapter.AdAdapter;
import ad.adapter.CreationContext;
import ad.kind.AdService;
import ads.adapter.IconAdAdapter;
import ads.events.AdEventTracker;
import ads.mediation.AdType;
import android.app.Activity;
import app.ads2.AppService;
import com.elvelin.inventory.api.core.AdIconData;
import java.util.Map;
import java.util.Set;
import mediation.BaseAdapterFactory;

public final class S2SAdAdapterFactory extends BaseAdapterFactory {
    private final AppService appServices;

    public S2SAdAdapterFactory(AppService appServices) { this.appServices = appServices; }

    @Override public String getAdNetworkId() { return "standin"; }

    @Override public Set<AdService> getFactoryImplementations() { return Set.of(AdService.S2S); }

    @Override
    public AdAdapter createAdapter(CreationContext creationContext) {
        if (creationContext.getCommon().getAdUnit().getAdType() != AdType.GAME_WALL_GRID) return null;
        return new Icon(creationContext, appServices);
    }

    private static final class Icon extends IconAdAdapter {
        Icon(CreationContext creationContext, AppService appServices) {
            super(creationContext, appServices, new AdEventTracker(appServices));
        }

        @Override protected void onPrepareAd(Activity activity) { invokeAdLoaded(); }

        @Override protected void showAd(Activity activity) { invokeAdShownCallback(); }

        @Override
        public AdIconData getIconData() {
            Map<String, String> placements = getDataCollector().getCommon().getPlacements();
            return new AdIconData(placements.get("id"), placements.get("iconUrl"), placements.get("name"));
        }

        @Override protected void cleanupAdapter() {}
    }
}
