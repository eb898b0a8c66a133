/*
 * Instantiates adapter factories by reflection from a fixed list of class names, so only the
 * classes present at runtime are loaded and the rest are skipped. createFactories walks the list
 * and hands each name to createFactory. That method loads the class, calls its AppService
 * constructor, and returns null on any failure. The non-null results are collected into a set, and
 * every call builds new factory instances.
 */
package ads.di

import adformat.siriusLogger
import app.ads2.AppService
import mediation.AdapterFactory
import java.lang.reflect.InvocationTargetException

/**
 * Loader of all adapter implementations in the library.
 */
interface AdapterFactoryLoader {

    companion object Loader {

        /**
         * setOf keeps insertion order and drops duplicate strings. One name appears twice in this
         * list, so the set holds 22 names and that class is tried only once per call.
         */
        private val factoryClassNames =
            setOf(
                "com.elvelin.inventory.navidad.adapters.adx.AdxAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.admobhb.AdmobHBRendererAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.s2s.S2SAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.applovin.ApplovinAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.applovin.mediation.ApplovinMediationFactory",
                "com.elvelin.inventory.navidad.adapters.facebook.FacebookAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.fyber.FyberAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.inmobi.InmobiAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.mobvista.MobvistaAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.mobvista.MobvistaHBAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.supersonic.SupersonicAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.amazon.AmazonAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.amazon.AmazonHbAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.ironsource.IronSourceMediationAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.kidoz.KidozAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.huawei.HuaweiAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.huawei.HuaweiChinaAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.bigo.BigoHBFactory",
                "com.elvelin.inventory.navidad.adapters.yso.YsoHBFactory",
                "com.elvelin.inventory.navidad.adapters.admob.tm.AdmobTMAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.adx.AdxAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.nimbus.hb.NimbusHbAdAdapterFactory",
                "com.elvelin.inventory.navidad.adapters.nimbus.gam.NimbusGamAdAdapterFactory",
            )

        @Suppress("UNCHECKED_CAST")
        private fun createFactory(
            appServices: AppService,
            className: String,
        ): AdapterFactory? {
            // The cast is unchecked. getConstructor finds only a public constructor whose single
            // parameter is exactly AppService. A class that is missing, lacks that constructor, or
            // throws while constructing ends up as a failed Result.
            val adapterFactory =
                runCatching {
                    (Class.forName(className) as Class<AdapterFactory>)
                        .getConstructor(AppService::class.java)
                        .newInstance(appServices)
                }

            // Only these five exception types are logged, at debug level, and
            // InvocationTargetException means the constructor itself threw. runCatching also
            // catches any other Throwable, such as an ExceptionInInitializerError, and those fail
            // silently with the same null result.
            adapterFactory.onFailure { exception ->
                when (exception) {
                    is ClassNotFoundException -> siriusLogger.debug("Factory $className not found")
                    is NoSuchMethodException -> siriusLogger.debug("No constructor found for $className")
                    is IllegalAccessException -> siriusLogger.debug("Wrong parameter input for $className")
                    is InvocationTargetException -> siriusLogger.debug("Wrong class invoked $className")
                    is InstantiationException -> siriusLogger.debug("Exception during instantiation of the class $className")
                }
            }
            return adapterFactory.getOrNull()
        }

        /**
         * mapNotNull drops the classes that failed, so an empty set means none of the listed
         * factories could be created.
         */
        fun createFactories(appServices: AppService): Set<AdapterFactory> =
            factoryClassNames
                .mapNotNull { factoryClassName ->
                    createFactory(appServices, factoryClassName)
                }.toSet()
    }
}
