/*
 * Stand-in (not part of the SDK): an outside ad-network plug-in, as a host app adds one. Found through
 * META-INF/services/app.listener.EventListener (stubs/config, on the test class path), it registers the
 * interstitial network "standin" (implementation DEFAULT) in the SDK's AdRegistry. Its adapters "load" by
 * reporting a successful init and keep the placements they were created with.
 */
package stubs.network;

import adapters.AdListener;
import adapters.AdNetwork;
import adapters.AdState;
import adapters.InitState;
import adapters.InterstitialAdapter;
import ads.mediation.AdType;
import ads.mediation.LegislationData;
import android.app.Activity;
import android.content.Context;
import app.ads2.AppService;
import app.listener.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import privacy.PrivacyConfiguration;

public final class StandInNetworkPlugin implements EventListener {
    /** The placements of every adapter that loaded, in order. */
    public static final List<Map<String, String>> LOADED = new CopyOnWriteArrayList<>();

    @Override
    public void onEvent(AppService appService) {
        appService.getAdProviderService().registerAd("standin", AdType.INTERSTITIAL, "DEFAULT", new Network());
    }

    private static final class Network implements AdNetwork {
        @Override
        public adapters.AdAdapter createAd(Map<String, String> placements, Map<String, ?> payload, boolean isIba, String serverUrl) {
            return new Interstitial(placements);
        }

        @Override public String getNetworkName() { return "standin"; }

        @Override public String getVersion() { return "1.0"; }

        @Override public boolean isReady() { return true; }
    }

    private static final class Interstitial implements InterstitialAdapter {
        private final Map<String, String> placements;

        Interstitial(Map<String, String> placements) { this.placements = placements; }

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
            return Unit.INSTANCE;
        }

        @Override public void show(Activity activity) {}
    }
}
