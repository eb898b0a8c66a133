/*
 * Stand-in (not part of the SDK): an outside ad-network plug-in, as a host app adds one. Found through
 * META-INF/services/app.listener.EventListener (stubs/config, on the test class path), it registers the
 * interstitial, banner, MREC, splash, hot splash and native network "standin" (implementation DEFAULT) in the SDK's
 * AdRegistry; the network declares the dangerous permissions in PERMISSIONS (its PlacementProvider). Its adapters
 * "load" by reporting a successful init and keep the placements they were created with; "present" keeps
 * the listener it is handed and reports the ad loaded to it, "show" keeps the placements again and reports the show error the placement
 * names under "showError", if any, to that listener, else that it was shown. Closing a native ad keeps its placements
 * (CLOSED).
 * It also registers a header-bidding rewarded network, as "standin" (implementation HB) and, as an outside network's
 * plug-in would, as HB_NETWORK (an id the SDK's external bidding factory serves; implementation HB_RENDERER): its
 * adapter gives the bidder token "token-<placement id>" under the network's name, and keeps the winning bid's markup
 * it is handed.
 */
package stubs.network;

import adapters.AdListener;
import adapters.AdNetwork;
import adapters.AdState;
import adapters.AppOpenAdapter;
import adapters.BannerAdapter;
import adapters.ConfigProvider;
import adapters.InitState;
import adapters.InterstitialAdapter;
import adapters.NativeAdViews;
import adapters.NativeAdapter;
import adapters.PlacementProvider;
import adapters.RewardedAdapter;
import ads.errors.AdShowError;
import ads.errors.AdShowErrorReason;
import ads.mediation.AdType;
import ads.mediation.CreativeApi;
import ads.mediation.LegislationData;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import app.ads2.AppService;
import app.listener.EventListener;
import com.elvelin.inventory.api.adsize.AdSize;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import privacy.PrivacyConfiguration;

public final class StandInNetworkPlugin implements EventListener {
    /** The placements of every adapter that loaded, in order. */
    public static final List<Map<String, String>> LOADED = new CopyOnWriteArrayList<>();
    /** The placements of every adapter that was shown, in order. */
    public static final List<Map<String, String>> SHOWN = new CopyOnWriteArrayList<>();
    /** The bid markup every header-bidding adapter was handed, in order. */
    public static final List<String> MARKUPS = new CopyOnWriteArrayList<>();
    /** The placements of every native ad that was closed, in order. */
    public static final List<Map<String, String>> CLOSED = new CopyOnWriteArrayList<>();
    /** The dangerous permissions the network declares. */
    public static final List<String> PERMISSIONS = List.of("android.permission.ACCESS_COARSE_LOCATION");
    /** The id the header-bidding network is also registered under: one the SDK's external bidding factory serves. */
    public static final String HB_NETWORK = "inmobi";

    @Override
    public void onEvent(AppService appService) {
        appService.getAdProviderService().registerAd("standin", AdType.INTERSTITIAL, "DEFAULT", new Network(Interstitial::new));
        appService.getAdProviderService().registerAd("standin", AdType.BANNER, "DEFAULT", new Network(Banner::new));
        appService.getAdProviderService().registerAd("standin", AdType.MREC, "DEFAULT", new Network(Banner::new));
        appService.getAdProviderService().registerAd("standin", AdType.REWARDED, "HB", new Network(p -> new BiddingInterstitial("standin", p)));
        appService.getAdProviderService().registerAd(HB_NETWORK, AdType.REWARDED, "HB_RENDERER", new Network(HB_NETWORK, p -> new BiddingInterstitial(HB_NETWORK, p)));
        appService.getAdProviderService().registerAd("standin", AdType.SPLASH, "DEFAULT", new Network(AppOpen::new));
        appService.getAdProviderService().registerAd("standin", AdType.HOT_SPLASH, "DEFAULT", new Network(AppOpen::new));
        appService.getAdProviderService().registerAd("standin", AdType.NATIVE, "DEFAULT", new Network(Native::new));
    }

    private static final class Network implements AdNetwork, PlacementProvider {
        private final String name;
        private final Function<Map<String, String>, Ad> ads;

        Network(Function<Map<String, String>, Ad> ads) { this("standin", ads); }

        Network(String name, Function<Map<String, String>, Ad> ads) {
            this.name = name;
            this.ads = ads;
        }

        @Override
        public adapters.AdAdapter createAd(Map<String, String> placements, Map<String, ?> payload, boolean isIba, String serverUrl) {
            return ads.apply(placements);
        }

        @Override public List<String> getPlacements() { return PERMISSIONS; }

        @Override public String getNetworkName() { return name; }

        @Override public String getVersion() { return "1.0"; }

        @Override public boolean isReady() { return true; }
    }

    private abstract static class Ad implements adapters.AdAdapter {
        final Map<String, String> placements;
        AdListener callback;
        View view;

        Ad(Map<String, String> placements) { this.placements = placements; }

        @Override public AdState getAdState() { return null; }

        @Override
        public void load(Context context, LegislationData creativeApi, Function1<? super InitState, Unit> onInit,
                         Function1<? super PrivacyConfiguration, Unit> onPrivacy) {
            LOADED.add(placements);
            onInit.invoke(new InitState.Success());
        }

        @Override public void reset() {}

        @Override
        public Object present(Activity activity, AdListener callback, Continuation<? super Unit> continuation) {
            this.callback = callback;
            view = new View(activity);
            callback.onAdLoaded();
            return Unit.INSTANCE;
        }

        void shown() {
            SHOWN.add(placements);
            String error = placements.get("showError");
            if (error != null) callback.onAdFailed(new AdShowError(AdShowErrorReason.valueOf(error), error));
            else callback.onAdShown();
        }
    }

    private static class Interstitial extends Ad implements InterstitialAdapter {
        Interstitial(Map<String, String> placements) { super(placements); }

        @Override public void show(Activity activity) { shown(); }
    }

    private static final class BiddingInterstitial extends Interstitial implements ConfigProvider {
        private final String network;

        BiddingInterstitial(String network, Map<String, String> placements) {
            super(placements);
            this.network = network;
        }

        @Override public boolean isEnabled() { return true; }

        @Override
        public Object loadConfig(Context context, Continuation<? super Map<String, ?>> continuation) {
            return Map.of(network, "token-" + placements.get("id"));
        }

        @Override public CreativeApi getPrivacyState() { return null; }

        @Override public void setIdentifier(String markup) { MARKUPS.add(markup); }
    }

    private static final class AppOpen extends Ad implements AppOpenAdapter {
        AppOpen(Map<String, String> placements) { super(placements); }

        @Override public void show(Activity activity) { shown(); }
    }

    private static final class Native extends Ad implements RewardedAdapter {
        Native(Map<String, String> placements) { super(placements); }

        @Override public void showWithViews(Activity activity, NativeAdViews views) { shown(); }

        @Override public void onRewardGranted() { CLOSED.add(placements); }
    }

    private static final class Banner extends Ad implements BannerAdapter, NativeAdapter {
        Banner(Map<String, String> placements) { super(placements); }

        @Override
        public View show() {
            shown();
            return view;
        }

        @Override public ads.mediation.AdSize createBanner(Activity activity) { return null; }

        @Override public void setListener(AdSize adSize) {}
    }
}
