/*
 * Gathers device hardware, battery, thermal, memory, storage and network readings from
 * Yodo1MasDeviceInfo and Android system services, and reports them as "deviceProfile" analytics
 * events when certain conditions occur. The expected order is getInstance, then init (stores the
 * application context and loads tier and trigger thresholds from settings), then startObserving
 * and trackInitialProfile. Every trigger source calls trackProfileWithTrigger, which builds the
 * full profile map, tags it with the trigger name and strips the filtered keys before sending. The
 * one-shot flags, lifecycle timestamps, thresholds and the cached tier are instance fields shared
 * by these callbacks.
 */
package com.drateno.mas.deviceprofile;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.drateno.mas.Yodo1MasErrorLog;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;
import com.drateno.mas.utils.Yodo1MasSettingConfigUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton provider that collects device capability metrics and tracks snapshots
 * as {@code deviceProfile} events.
 * <p>
 * Two layers of properties:
 * <ul>
 *   <li><b>Full profile</b> — {@link #getFullDeviceProfile()}; tracked with a trigger
 *       (sdk_init, low_memory, low_battery, app_foreground, thermal_change).</li>
 *   <li><b>Ad event subset</b> — {@link #getAdEventProperties()}; 5 fields.</li>
 * </ul>
 *
 * <p>Triggers use BroadcastReceivers, a lifecycle observer and a thermal listener,
 * with RAM polled on a fixed delay.
 */
public final class Yodo1MasDeviceProfileProvider {

    private static final String TAG = "[DeviceProfileProvider]";

    // ---- Trigger types ----
    public static final String TRIGGER_SDK_INIT = "sdk_init";
    /**
     * Each trigger constant becomes the value of the deviceProfileTrigger key on the tracked
     * event.
     */
    public static final String TRIGGER_APP_FOREGROUND = "app_foreground";
    public static final String TRIGGER_LOW_BATTERY = "low_battery";
    public static final String TRIGGER_THERMAL_CHANGE = "thermal_change";
    public static final String TRIGGER_LOW_MEMORY = "low_memory";

    // ---- Low memory default (overridable via loadThresholds) ----
    private static final long DEFAULT_MEMORY_LOW_MB = 300;

    // ---- Tier defaults (overridable via loadThresholds) ----
    private static final double DEFAULT_MEMORY_GB_HIGH = 6.0;
    private static final double DEFAULT_MEMORY_GB_MEDIUM = 3.0;
    private static final int DEFAULT_CPU_CORES_HIGH = 8;
    private static final int DEFAULT_CPU_CORES_MEDIUM = 4;

    // ---- Trigger thresholds (overridable via loadThresholds) ----
    private static final int DEFAULT_BATTERY_LOW_PCT = 20;
    /**
     * Default minimum time in the background, in milliseconds, before a return to the foreground
     * counts as an app_foreground trigger.
     */
    private static final long BACKGROUND_MIN_DURATION_MS = 30_000;
    private static final long RAM_POLL_INTERVAL_SEC = 30;

    // ---- Keys removed from tracked profiles ----
    private static final Set<String> FILTERED_KEYS = new HashSet<>();

    static {
        // These keys and the NOT_REPORTED_KEYS set are stripped only in trackProfileWithTrigger;
        // getFullDeviceProfile still returns them.
        FILTERED_KEYS.add("deviceModel");
        FILTERED_KEYS.add("deviceOsVersion");
        FILTERED_KEYS.add("deviceCarrier");
        FILTERED_KEYS.add("deviceConnectivityType");
        FILTERED_KEYS.add("deviceIsSimulator");
    }

    // Keys that should not be reported.
    private static final Set<String> NOT_REPORTED_KEYS = new HashSet<>();
    static {
        NOT_REPORTED_KEYS.add("deviceCpuArchitecture");
        NOT_REPORTED_KEYS.add("deviceScreenDensity");
        NOT_REPORTED_KEYS.add("deviceScreenWidthPixels");
        NOT_REPORTED_KEYS.add("deviceScreenHeightPixels");
        NOT_REPORTED_KEYS.add("deviceConnectivityRttMs");
        NOT_REPORTED_KEYS.add("deviceConnectivityQuality");
        NOT_REPORTED_KEYS.add("deviceForegroundDurationSec");
    }

    // ---- State ----
    private static volatile Yodo1MasDeviceProfileProvider sInstance;

    /**
     * Null until init runs; every public method except startObserving returns an empty result or
     * does nothing while it is null.
     */
    private Context appContext;
    /**
     * Computed on first use by getDeviceTier and never recomputed, so thresholds applied after
     * that first call have no effect on it.
     */
    private volatile String cachedDeviceTier;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver powerSaveReceiver;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> ramPollFuture;
    private LifecycleEventObserver lifecycleObserver;
    /**
     * Holds a PowerManager.OnThermalStatusChangedListener and is set only on API 29 and above;
     * stopObserving casts it back to remove it.
     */
    private Object thermalListener;
    /**
     * Set before the sdk_init event is sent, so a failed send is not retried.
     */
    private boolean hasTrackedInitial = false;
    /**
     * Guards against registering receivers twice and lets stopObserving return at once when
     * nothing is registered.
     */
    private boolean observing = false;

    // ---- Trigger one-shot flags (low_battery and low_memory reset on recovery) ----
    private boolean lowBatteryFired = false;
    private boolean lowMemoryFired = false;

    // ---- Lifecycle state ----
    private long backgroundStartTime = 0;
    /**
     * Set when the instance is constructed and reset on each ON_START; getForegroundDurationSec
     * measures from it.
     */
    private long foregroundStartTime = SystemClock.elapsedRealtime();

    // ---- Configurable thresholds (from server config, with fallback to defaults) ----
    private int lowBatteryPctThreshold = DEFAULT_BATTERY_LOW_PCT;
    /**
     * A value from settings replaces this in loadThresholds only if it is greater than zero.
     */
    private int lowMemoryMbThreshold = (int) DEFAULT_MEMORY_LOW_MB;
    private long backgroundMinDurationMs = BACKGROUND_MIN_DURATION_MS;
    private long ramPollIntervalSec = RAM_POLL_INTERVAL_SEC;
    private double memoryGbHigh = DEFAULT_MEMORY_GB_HIGH;
    private double memoryGbMedium = DEFAULT_MEMORY_GB_MEDIUM;
    private int cpuCoresHigh = DEFAULT_CPU_CORES_HIGH;
    private int cpuCoresMedium = DEFAULT_CPU_CORES_MEDIUM;

    /**
     * Private so that instances come only from getInstance.
     */
    private Yodo1MasDeviceProfileProvider() {
    }

    public static Yodo1MasDeviceProfileProvider getInstance() {
        // Double-checked locking: the volatile sInstance lets the unlocked read see a fully built
        // instance, and the second check inside the lock stops two threads from each creating one.
        if (sInstance == null) {
            synchronized (Yodo1MasDeviceProfileProvider.class) {
                if (sInstance == null) {
                    sInstance = new Yodo1MasDeviceProfileProvider();
                }
            }
        }
        return sInstance;
    }

    // ---- Public API ----

    /**
     * Initialize the provider with the application context and load thresholds.
     * Must be called before any other method.
     */
    public void init(Context context) {
        // Storing the application context rather than the caller's context keeps receivers and
        // system-service lookups tied to the process rather than to an Activity.
        this.appContext = context.getApplicationContext();
        loadThresholds();
    }

    /**
     * Register BroadcastReceivers, lifecycle observer, thermal listener, and
     * RAM polling. Call after init().
     */
    public void startObserving() {
        // Any leftover receiver, poll task or scheduler from an earlier call is torn down before
        // new ones are registered.
        if (batteryReceiver != null || powerSaveReceiver != null
                || ramPollFuture != null || scheduler != null) {
            stopObserving();
        }
        // Nothing is registered before init has set appContext.
        if (observing || appContext == null) return;
        observing = true;

        registerBatteryReceiver();
        registerPowerSaveReceiver();
        registerLifecycleObserver();
        registerThermalListener();
        startRamPolling();
    }

    /**
     * Unregister the receivers and stop RAM polling.
     */
    public void stopObserving() {
        // Clearing the flag first means a repeated call returns straight away.
        if (!observing) return;
        observing = false;

        if (batteryReceiver != null) {
            try {
                appContext.unregisterReceiver(batteryReceiver);
            } catch (Exception ignored) {
            }
            batteryReceiver = null;
        }

        if (powerSaveReceiver != null) {
            try {
                appContext.unregisterReceiver(powerSaveReceiver);
            } catch (Exception ignored) {
            }
            powerSaveReceiver = null;
        }

        if (lifecycleObserver != null) {
            try {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
            } catch (Exception ignored) {
            }
            lifecycleObserver = null;
        }

        if (thermalListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    pm.removeThermalStatusListener(
                            (PowerManager.OnThermalStatusChangedListener) thermalListener);
                }
            } catch (Exception ignored) {
            }
            thermalListener = null;
        }

        if (ramPollFuture != null) {
            // cancel(false) lets a poll that is already running finish; shutdownNow then stops the
            // scheduler thread.
            ramPollFuture.cancel(false);
            ramPollFuture = null;
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Track the full device-capability snapshot as a {@code deviceProfile} event,
     * only once.
     */
    public void trackInitialProfile() {
        // Returns without sending if already tracked or if init has not run.
        if (hasTrackedInitial || appContext == null) return;
        hasTrackedInitial = true;
        trackProfileWithTrigger(TRIGGER_SDK_INIT);
    }

    /**
     * Return the 5 ad-event subset fields.
     * Returns an empty map if the provider is not initialized.
     */
    public Map<String, Object> getAdEventProperties() {
        // Unlike the full profile, the tier here is read from the cache, so repeated calls are
        // cheaper.
        if (appContext == null) return new HashMap<>();

        Map<String, Object> props = new HashMap<>(5);
        props.put("deviceAvailableMemoryGB",
                Yodo1MasDeviceInfo.bytesToGB(
                        Yodo1MasDeviceInfo.getAvailableMemoryBytes(appContext)));
        // The value is -1 when the battery service is unavailable.
        props.put("deviceBatteryPct", getBatteryPct());
        props.put("deviceLowPowerMode", Yodo1MasDeviceInfo.isPowerSaveMode(appContext));
        props.put("deviceIsThermalThrottling",
                Yodo1MasDeviceInfo.isThermalThrottling(
                        Yodo1MasDeviceInfo.getThermalState(appContext)));
        props.put("deviceTier", getDeviceTier());
        return props;
    }

    /**
     * Build the full device-capability snapshot as a Map.
     * Returns an empty map if the provider is not initialized.
     */
    public Map<String, Object> getFullDeviceProfile() {
        if (appContext == null) return new HashMap<>();
        return buildFullProfile();
    }

    /**
     * Build a JSONObject containing device properties for server requests.
     * Returns an empty JSONObject if the provider is not initialized or on error.
     */
    public JSONObject getServerRequestProperties() {
        if (appContext == null) return new JSONObject();
        try {
            return buildServerRequestProperties(appContext);
        } catch (Exception e) {
            Yodo1MasLog.d(TAG, "getServerRequestProperties error: " + e.getMessage());
            return new JSONObject();
        }
    }

    // ---- Private helpers ----

    /**
     * Build a JSONObject containing device properties for server requests.
     */
    private static JSONObject buildServerRequestProperties(Context context) throws JSONException {
        // Uses snake_case keys and includes model, OS version and simulator flag, which are
        // stripped from tracked deviceProfile events.
        JSONObject props = new JSONObject();
        props.put("device_total_memory_gb",
                Yodo1MasDeviceInfo.bytesToGB(Yodo1MasDeviceInfo.getTotalMemoryBytes(context)));
        props.put("device_available_memory_gb",
                Yodo1MasDeviceInfo.bytesToGB(Yodo1MasDeviceInfo.getAvailableMemoryBytes(context)));
        props.put("device_cpu_cores", Yodo1MasDeviceInfo.getCpuCores());
        props.put("device_is_tablet", Yodo1MasDeviceInfo.isTablet(context));
        props.put("device_low_power_mode", Yodo1MasDeviceInfo.isPowerSaveMode(context));
        props.put("device_low_data_mode", Yodo1MasDeviceInfo.isDataSaverEnabled(context));
        props.put("device_os_version", Yodo1MasDeviceInfo.getOsVersion());
        props.put("device_model", Yodo1MasDeviceInfo.getModel());
        props.put("device_is_simulator", Yodo1MasDeviceInfo.isSimulator());
        return props;
    }

    private boolean isBatteryCharging() {
        try {
            BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // The direct BatteryManager query is tried first; the sticky broadcast is read
                // only when the service lookup returns null.
                return bm.isCharging();
            }
            // Fallback: query the sticky battery broadcast
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            Intent batteryStatus = appContext.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so a plugged-in device at 100 percent reports
                // true.
                return status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private int getBatteryPct() {
        try {
            BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // The capacity property is already a percentage from 0 to 100, so no level/scale
                // division is needed here.
                return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private String getDeviceTier() {
        // Example with the default thresholds: 4 GB total and 8 cores fails the high test (4 < 6),
        // passes the medium test (4 >= 3 and 8 >= 4) and gives "medium"; 8 GB with 6 cores also
        // gives "medium" because both the memory and the core limits must be met.
        if (cachedDeviceTier == null) {
            double memGB = Yodo1MasDeviceInfo.bytesToGB(
                    Yodo1MasDeviceInfo.getTotalMemoryBytes(appContext));
            int cores = Yodo1MasDeviceInfo.getCpuCores();
            if (memGB >= memoryGbHigh && cores >= cpuCoresHigh) {
                cachedDeviceTier = "high";
            } else if (memGB >= memoryGbMedium
                    && cores >= cpuCoresMedium) {
                cachedDeviceTier = "medium";
            } else {
                cachedDeviceTier = "low";
            }
        }
        return cachedDeviceTier;
    }

    private void loadThresholds() {
        if (appContext == null) return;
        try {
            // If the context is not an Application, the ClassCastException is caught and all
            // thresholds keep their defaults.
            Application app = (Application) appContext.getApplicationContext();

            double high = Yodo1MasSettingConfigUtil.getDeviceProfileTierMemoryGbHigh(app);
            double medium = Yodo1MasSettingConfigUtil.getDeviceProfileTierMemoryGbMedium(app);
            int coreHigh = Yodo1MasSettingConfigUtil.getDeviceProfileTierCpuCoresHigh(app);
            int coreMedium = Yodo1MasSettingConfigUtil.getDeviceProfileTierCpuCoresMedium(app);

            // Zero or negative settings values leave the matching default in place, so each
            // threshold falls back on its own.
            if (high > 0) memoryGbHigh = high;
            if (medium > 0) memoryGbMedium = medium;
            if (coreHigh > 0) cpuCoresHigh = coreHigh;
            if (coreMedium > 0) cpuCoresMedium = coreMedium;

            int lowBattery = Yodo1MasSettingConfigUtil.getDeviceProfileTriggerLowBatteryPct(app);
            int lowMem = Yodo1MasSettingConfigUtil.getDeviceProfileTriggerLowMemoryMb(app);
            int bgSec = Yodo1MasSettingConfigUtil.getDeviceProfileTriggerBackgroundSec(app);

            if (lowBattery > 0) lowBatteryPctThreshold = lowBattery;
            if (lowMem > 0) lowMemoryMbThreshold = lowMem;
            // Settings give seconds; for example, 45 becomes 45000 ms.
            if (bgSec > 0) backgroundMinDurationMs = bgSec * 1000L;
        } catch (Exception e) {
            Yodo1MasErrorLog.report(e, new StringBuilder("loadThresholds: using defaults: "), TAG);
        }
    }

    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                // ACTION_BATTERY_CHANGED is sticky, so this receiver also runs once right after
                // registration with the current state.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // A missing level or a non-positive scale would give a meaningless or
                // divide-by-zero percentage, so the broadcast is ignored.
                if (level < 0 || scale <= 0) return;

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                // Float division keeps precision before truncation: level 50 with scale 200 gives
                // 25, and level 19 with scale 100 gives 19.
                int pct = (int) ((float) level / scale * 100);
                // The trigger fires once when the charge drops to or below the threshold while not
                // charging, for example at 20 percent with the default of 20.
                if (pct <= lowBatteryPctThreshold && !isCharging) {
                    if (!lowBatteryFired) {
                        lowBatteryFired = true;
                        trackProfileWithTrigger(TRIGGER_LOW_BATTERY);
                    }
                } else {
                    // Charging or rising above the threshold re-arms the trigger so that the next
                    // drop reports again.
                    lowBatteryFired = false;
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            appContext.registerReceiver(batteryReceiver, filter);
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "registerBatteryReceiver failed: " + e.getMessage());
        }
    }

    private void registerPowerSaveReceiver() {
        powerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intentionally empty: power save state is read when a profile is built.
            }
        };
        try {
            appContext.registerReceiver(powerSaveReceiver,
                    new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "registerPowerSaveReceiver failed: " + e.getMessage());
        }
    }

    private void registerLifecycleObserver() {
        try {
            lifecycleObserver =
                    new LifecycleEventObserver() {
                        @Override
                        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                            // ON_STOP of the process lifecycle marks the whole app going to the
                            // background.
                            if (event == Lifecycle.Event.ON_STOP) {
                                backgroundStartTime = SystemClock.elapsedRealtime();
                            } else if (event == Lifecycle.Event.ON_START) {
                                foregroundStartTime = SystemClock.elapsedRealtime();
                                long bgDuration = foregroundStartTime - backgroundStartTime;
                                // backgroundStartTime is 0 until the first ON_STOP, so the initial
                                // ON_START never fires; for example, a stop at 100000 ms and a
                                // start at 145000 ms gives 45000 ms, which meets the 30000 ms
                                // default and tracks app_foreground.
                                if (backgroundStartTime > 0 && bgDuration >= backgroundMinDurationMs) {
                                    trackProfileWithTrigger(TRIGGER_APP_FOREGROUND);
                                }
                            }
                        }
                    };
            // The process lifecycle owner is used, so individual Activity transitions inside the
            // app do not count as background time.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "registerLifecycleObserver failed: " + e.getMessage());
        }
    }

    private void registerThermalListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    PowerManager.OnThermalStatusChangedListener listener =
                            status -> {
                                // There is no one-shot flag here: each callback with a status
                                // other than NONE or LIGHT sends an event.
                                if (status != PowerManager.THERMAL_STATUS_NONE
                                        && status != PowerManager.THERMAL_STATUS_LIGHT) {
                                    trackProfileWithTrigger(TRIGGER_THERMAL_CHANGE);
                                }
                            };
                    // The listener is kept so that stopObserving can remove the same instance.
                    thermalListener = listener;
                    pm.addThermalStatusListener(listener);
                }
            } catch (Exception e) {
                Yodo1MasLog.e(TAG, "registerThermalListener failed: " + e.getMessage());
            }
        }
    }

    private void startRamPolling() {
        // A daemon thread does not keep the JVM alive on its own.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Yodo1MasRamPoll");
            t.setDaemon(true);
            return t;
        });
        // Exceptions are caught inside the task because an exception escaping a
        // scheduleWithFixedDelay task stops all later runs.
        Runnable pollTask = () -> {
            try {
                // Bytes are converted to whole mebibytes by integer division; for example,
                // 314572800 bytes gives 300.
                long availMB = Yodo1MasDeviceInfo.getAvailableMemoryBytes(appContext)
                        / (1024L * 1024);
                // With the default of 300 MB, 300 available fires once; the trigger re-arms only
                // after free memory rises above the threshold.
                if (availMB <= lowMemoryMbThreshold) {
                    if (!lowMemoryFired) {
                        lowMemoryFired = true;
                        trackProfileWithTrigger(TRIGGER_LOW_MEMORY);
                    }
                } else {
                    lowMemoryFired = false;
                }
            } catch (Exception ignored) {
            }
        };
        // The first check runs one interval after start, not immediately, and each later run
        // starts one interval after the previous one ends.
        ramPollFuture = scheduler.scheduleWithFixedDelay(pollTask, ramPollIntervalSec, ramPollIntervalSec, TimeUnit.SECONDS);
    }

    /**
     * Filter excluded keys, inject trigger field, and fire a
     * {@code deviceProfile} event.
     */
    private void trackProfileWithTrigger(String triggerType) {
        if (appContext == null) return;
        try {
            Map<String, Object> data = buildFullProfile();
            // The trigger key is added before filtering, and no set contains it, so it always
            // survives.
            data.put("deviceProfileTrigger", triggerType);
            // Filtering a copy means buildFullProfile's map is not relied on to be mutable beyond
            // the put above.
            Map<String, Object> filtered = new HashMap<>(data);
            filtered.keySet().removeAll(FILTERED_KEYS);
            filtered.keySet().removeAll(NOT_REPORTED_KEYS);
            // Of the 27 keys that buildFullProfile writes, 12 are removed here, so each event
            // carries 15 profile keys plus the trigger.
            JSONObject properties = new JSONObject(filtered);
            Yodo1MasDataAnalytics.trackEvent("deviceProfile", properties);
        } catch (Exception e) {
            Yodo1MasLog.e(TAG, "trackProfileWithTrigger error: " + e.getMessage());
        }
    }

    private Map<String, Object> buildFullProfile() {
        // Each call reads fresh values from the system, except the tier, which getDeviceTier
        // caches.
        Map<String, Object> props = new HashMap<>(30);
        props.put("deviceModel", Yodo1MasDeviceInfo.getModel());
        props.put("deviceManufacturer", Yodo1MasDeviceInfo.getManufacturer());
        props.put("deviceTotalMemoryGB",
                Yodo1MasDeviceInfo.bytesToGB(
                        Yodo1MasDeviceInfo.getTotalMemoryBytes(appContext)));
        props.put("deviceCpuCores", Yodo1MasDeviceInfo.getCpuCores());
        props.put("deviceCpuArchitecture", Yodo1MasDeviceInfo.getCpuArchitecture());
        props.put("deviceTotalDiskGB",
                Yodo1MasDeviceInfo.bytesToGB(
                        Yodo1MasDeviceInfo.getTotalDiskBytes()));
        props.put("deviceScreenDensity", Yodo1MasDeviceInfo.getScreenDensity(appContext));
        props.put("deviceScreenWidthPixels", Yodo1MasDeviceInfo.getScreenWidthPixels(appContext));
        props.put("deviceScreenHeightPixels", Yodo1MasDeviceInfo.getScreenHeightPixels(appContext));
        props.put("deviceIsTablet", Yodo1MasDeviceInfo.isTablet(appContext));
        props.put("deviceTier", getDeviceTier());
        props.put("deviceIsSimulator", Yodo1MasDeviceInfo.isSimulator());

        props.put("deviceOsVersion", Yodo1MasDeviceInfo.getOsVersion());
        props.put("deviceCarrier", getCarrier());
        props.put("deviceApiLevel", Yodo1MasDeviceInfo.getApiLevel());
        props.put("deviceAvailableMemoryGB",
                Yodo1MasDeviceInfo.bytesToGB(
                        Yodo1MasDeviceInfo.getAvailableMemoryBytes(appContext)));
        props.put("deviceAvailableDiskGB",
                Yodo1MasDeviceInfo.bytesToGB(Yodo1MasDeviceInfo.getAvailableDiskBytes()));
        // The thermal state is read once and reused so that deviceThermalState and
        // deviceIsThermalThrottling describe the same reading.
        String thermalState = Yodo1MasDeviceInfo.getThermalState(appContext);
        props.put("deviceThermalState", thermalState);
        props.put("deviceIsThermalThrottling",
                Yodo1MasDeviceInfo.isThermalThrottling(thermalState));
        props.put("deviceBatteryPct", getBatteryPct());
        props.put("deviceBatteryCharging", isBatteryCharging());
        props.put("deviceLowPowerMode", Yodo1MasDeviceInfo.isPowerSaveMode(appContext));
        props.put("deviceLowDataMode", Yodo1MasDeviceInfo.isDataSaverEnabled(appContext));
        props.put("deviceConnectivityType", getConnectivityType());
        // RTT and quality are fixed placeholders here, and both keys are stripped before tracking.
        props.put("deviceConnectivityRttMs", 0);
        props.put("deviceConnectivityQuality", "unknown");
        props.put("deviceForegroundDurationSec", getForegroundDurationSec());

        return props;
    }

    private String getCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String name = tm.getNetworkOperatorName();
                // An empty string is returned when there is no telephony service or the lookup
                // throws.
                return name != null ? name : "";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private String getConnectivityType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                // WIFI and MOBILE are the only types that are mapped; any other connected type,
                // such as Ethernet, falls through to "NULL".
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) return mapMobileSubtype(info.getSubtype());
                }
            }
        } catch (Exception ignored) {
        }
        // "NULL" is a literal string value, not a Java null.
        return "NULL";
    }

    private String mapMobileSubtype(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Subtypes not listed, including unknown ones, are reported as generic "mobile".
            default:
                return "mobile";
        }
    }

    // ---- Duration helper ----

    private double getForegroundDurationSec() {
        long nowMs = SystemClock.elapsedRealtime();
        // Milliseconds are converted to seconds rounded to one decimal: 12345 ms gives
        // round(123.45) = 123, then 12.3.
        return Math.round((nowMs - foregroundStartTime) / 100.0) / 10.0;
    }
}
