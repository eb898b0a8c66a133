/*
 * Builds the crash report delivery objects from their storage, network and Android dependencies
 * and exposes them through two replaceable factories. repositoryFactory yields the scheduling
 * side, a CrashReportDeliveryImpl backed by PersistentWorker. deliveryFactory yields the uploader
 * that the worker calls on each run. Each factory call builds fresh instances, including a new
 * repository.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.AndroidContextInitializer
import com.moloco.sdk.internal.error.crash.CrashReportRecorder
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.LocalCrashReportStore
import com.moloco.sdk.internal.error.crash.data.network.ConfigUrl
import com.moloco.sdk.internal.error.crash.data.network.NetworkConfig
import com.moloco.sdk.internal.services.AppInstanceIdProvider
import com.moloco.sdk.internal.services.NetworkMonitor
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorker

internal object DeliveryModule {

    /**
     * Creates the [CrashReportDelivery] that enqueues crash report uploads. Can be replaced.
     */
    @Volatile
    var repositoryFactory: (Context) -> CrashReportDelivery

    /**
     * Creates the [CrashReportDeliverer] that uploads stored crash reports. Can be replaced.
     */
    @Volatile
    var deliveryFactory: (Context) -> CrashReportDeliverer

    /**
     * Used by both factories. Each call wraps the DAO obtained from CrashReportDb.getInstance and
     * is given the service locator's task executor.
     */
    fun createRepository(context: Context): CrashReportRepository = CrashReportRepositoryImpl(
        localStore = LocalCrashReportStore(CrashReportDb.getInstance(context).dao()),
        taskExecutor = ServiceLocator.taskExecutor(),
    )

    private fun createPersistentWorker(
        context: Context,
    ): CrashReportDeliveryImpl = CrashReportDeliveryImpl(
        persistentWorker = PersistentWorker(context),
        repository = createRepository(context),
    )

    private fun createDelivery(context: Context): CrashReportDelivererImpl {
        val repository = createRepository(context)
        val network = NetworkConfig(
            serviceLocator = getServiceLocatorOrDefault(context),
            overrideBaseUrl = ConfigUrl.parse("")?.value(),
        )
        val networkMonitor = NetworkMonitor(context)
        val crashReportRecorder = CrashReportRecorder(
            metricsRecorder = MetricsRecorder.withNoMediation(),
        )
        // Both lambdas are evaluated on every use, so the app instance id and network availability
        // are read when the deliverer asks for them, not when it is built.
        return CrashReportDelivererImpl(
            repository = repository,
            network = network,
            appInstanceIdProvider = { getAppInstanceId(context) },
            connectivity = { networkMonitor.isNetworkAvailable() },
            mainThread = ServiceLocator.taskExecutor(),
            onReportOutcome = crashReportRecorder::recordReportOutcome,
        )
    }

    private fun getAppInstanceId(context: Context) = AppInstanceIdProvider(context).invoke().id

    /**
     * If looking up app services throws, the Android context is initialised from the application
     * context and the lookup is tried once more. A second failure propagates to the caller.
     */
    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    fun getServiceLocatorOrDefault(context: Context) = try {
        ServiceLocator.appServices()
    } catch (e: Throwable) {
        AndroidContextInitializer.initialize(context.applicationContext)
        ServiceLocator.appServices()
    }

    init {
        repositoryFactory = ::createPersistentWorker
        deliveryFactory = ::createDelivery
    }
}
