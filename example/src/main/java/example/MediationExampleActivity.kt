package example

import android.app.Activity
import android.os.Bundle
import com.drateno.mas.ad.Yodo1MasAdAdapterBase
import com.drateno.mas.error.Yodo1MasError
import com.drateno.mas.mediation.Yodo1MasAdapterBase
import com.drateno.mas.mediation.elvelin.Yodo1MasAurion11Adapter

/**
 * The mediation host's part and no more: creates the A11 adapter as the host would and inits it with an app id (its
 * host URL is the setting `a11.hostUrl`, which the runner points at the stand-in server), then creates its interstitial
 * and rewarded adapters, loads each, shows it once it has loaded and prints every callback the adapter gives its host.
 * The interstitial of a unit the served config lacks reports a load error.
 */
class MediationExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val network = Yodo1MasAurion11Adapter()
        network.initSDK(this, Yodo1MasAdapterBase.Config("example-app-id"), object : Yodo1MasAdapterBase.InitCallback {
            override fun onAdapterInitSuccessful(advertCode: String) = print("init", advertCode, "successful")
            override fun onAdapterInitFailed(advertCode: String, error: Yodo1MasError) = print("init", advertCode, "failed: $error")
        })
        for (unit in listOf("stand-in-interstitial", "stand-in-missing")) {
            create(network, network.interstitialAdapterClass(), "interstitial", unit) { it.showInterstitialAdvertFromActivity(this) }
                .loadInterstitialAdvert(this)
        }
        create(network, network.rewardAdapterClass(), "rewarded", "stand-in-rewarded") { it.showRewardAdvertFromActivity(this) }
            .loadRewardAdvert(this)
    }

    /** As the host does: the format adapter from the class the network names, for [unit], heard by the host; [show] once loaded. */
    private fun <T : Yodo1MasAdAdapterBase> create(network: Yodo1MasAdapterBase, adapterClass: Class<out T>, format: String, unit: String, show: (T) -> Unit): T {
        val adapter = adapterClass.getConstructor(Yodo1MasAdapterBase.AdId::class.java).newInstance(Yodo1MasAdapterBase.AdId(network.advertCode, unit))
        adapter.setAdvertListener { event, error ->
            print(format, unit, if (error == null) event else "$event: $error")
            if (event == "loaded") show(adapter)
        }
        return adapter
    }

    private fun print(format: String, unit: String, event: String) = println("mediation example: $format $unit $event")
}
