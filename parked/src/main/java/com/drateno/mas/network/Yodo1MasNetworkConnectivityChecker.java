/*
 * Tells callers whether the device can reach the internet, or one host, by probing on background
 * threads and posting a string result to each caller on the main thread. check sends HTTP HEAD
 * requests down a URL list built from the area and a country code, and stops at the first success
 * or timeout. checkHost opens a single TCP connection to the host and port parsed from a URL. Each
 * path keeps a result that is reused for five seconds and an in-progress flag, so callers that
 * arrive during a probe are queued and get the same outcome. The single shared instance owns two
 * single-thread executors and a main-looper Handler.
 */
package com.drateno.mas.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.VStringUtils;
import com.drateno.mas.helper.Yodo1MasRegionDetailHelper;
import com.drateno.mas.helper.model.Yodo1MasRegionDetail;
import com.drateno.mas.utils.Yodo1MasUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

/**
 * Network reachability probe.
 * <p>
 * Mechanism: lightweight HTTP HEAD requests against built-in probe URLs (with optional
 * country-specific hosts placed first). The first conclusive answer stops further probing.
 * Only {"reachable", "timeout", "unreachable"} are produced.
 * <ul>
 *   <li>2xx/3xx: immediately "reachable"</li>
 *   <li>SocketTimeoutException: immediately "timeout"</li>
 *   <li>Other response codes or IOException: continue to next URL</li>
 *   <li>All fail: "unreachable"</li>
 * </ul>
 */
public class Yodo1MasNetworkConnectivityChecker {

    private static final String TAG = "[Yodo1MasNetworkConnectivityChecker]";

    /**
     * Short cache window to collapse a burst of callers into a single probe.
     */
    private static final long PROBE_CACHE_VALIDITY_MS = 5_000;

    /**
     * Probe URLs for the GP area, in probing order.
     */
    private static final String[] INTERNET_PROBE_URLS_GP = {
            "https://captive.apple.com/hotspot-detect.html",     // Apple captive portal
            "https://cp.cloudflare.com/generate_204",            // Cloudflare
            "https://detectportal.firefox.com/success.txt",      // Mozilla captive portal
            "https://connectivitycheck.gstatic.com/generate_204" // Google
    };

    /**
     * Probe URLs for the other area, in probing order.
     */
    private static final String[] INTERNET_PROBE_URLS_CN = {
            "https://captive.apple.com/hotspot-detect.html",  // Apple captive portal
            "https://cp.cloudflare.com/generate_204",         // Cloudflare
            "https://detectportal.firefox.com/success.txt",   // Mozilla captive portal
            "https://www.baidu.com"                           // Baidu
    };

    // MARK: - Country-specific probe URLs (inserted at head of candidate list)

    private static final String[] INTERNET_PROBE_URLS_RU = {
            "https://ya.ru",
            "https://yandex.ru",
    };

    private static final String[] INTERNET_PROBE_URLS_IR = {
            "https://www.telewebion.com/",
    };

    private static final String[] INTERNET_PROBE_URLS_TR = {
            "https://www.google.com.tr/generate_204",
    };

    private static final String[] INTERNET_PROBE_URLS_VN = {
            "https://www.google.com.vn/generate_204",
            "https://vnexpress.net/",
    };

    private static final String[] INTERNET_PROBE_URLS_IN = {
            "https://www.google.co.in/generate_204",
            "https://www.flipkart.com/",
    };

    private static final String[] INTERNET_PROBE_URLS_ID = {
            "https://www.google.co.id/generate_204",
            "https://www.detik.com/",
    };

    private static final String[] INTERNET_PROBE_URLS_BR = {
            "https://www.google.com.br/generate_204",
            "https://www.globo.com/",
    };

    private static final String[] INTERNET_PROBE_URLS_KR = {
            "https://www.google.co.kr/generate_204",
            "https://www.naver.com/",
    };

    private static final String[] INTERNET_PROBE_URLS_JP = {
            "https://www.google.co.jp/generate_204",
            "https://www.yahoo.co.jp/",
    };

    private static final String[] INTERNET_PROBE_URLS_DE = {
            "https://www.google.de/generate_204",
            "https://www.spiegel.de/",
    };

    /**
     * Country-specific probe URL map: ISO 3166-1 alpha-2 (uppercase) inserted to the head of the candidate list.
     */
    private static final Map<String, String[]> INTERNET_PROBE_URLS_BY_COUNTRY = new java.util.HashMap<>();

    static {
        // Keys are uppercase two-letter codes, and buildInternetProbeUrlList uppercases the
        // resolved code before the lookup, so a locale country of "jp" still matches "JP". A
        // country with no entry gets only the base list.
        INTERNET_PROBE_URLS_BY_COUNTRY.put("RU", INTERNET_PROBE_URLS_RU);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("IR", INTERNET_PROBE_URLS_IR);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("TR", INTERNET_PROBE_URLS_TR);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("VN", INTERNET_PROBE_URLS_VN);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("IN", INTERNET_PROBE_URLS_IN);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("ID", INTERNET_PROBE_URLS_ID);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("BR", INTERNET_PROBE_URLS_BR);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("KR", INTERNET_PROBE_URLS_KR);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("JP", INTERNET_PROBE_URLS_JP);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("DE", INTERNET_PROBE_URLS_DE);
        INTERNET_PROBE_URLS_BY_COUNTRY.put("GB", new String[]{"https://www.google.co.uk/generate_204"});
        INTERNET_PROBE_URLS_BY_COUNTRY.put("FR", new String[]{"https://www.google.fr/generate_204"});
    }

    /** Probe timeout (WiFi): 2000ms; other networks: 5000ms */
    private static final int PROBE_TIMEOUT_WIFI_MS = 2000;
    /**
     * probeTimeoutMsForNetwork picks this value for every active network type other than Wi-Fi,
     * not only cellular. It is set as both the connect and the read timeout, so one HTTP candidate
     * can take up to about twice this value before it fails.
     */
    private static final int PROBE_TIMEOUT_CELLULAR_MS = 5000;

    public static final String RESULT_REACHABLE = "reachable";
    public static final String RESULT_UNREACHABLE = "unreachable";
    public static final String RESULT_TIMEOUT = "timeout";
    public static final String RESULT_UNKNOWN = "unknown";

    /**
     * Invoked on the main thread through mainHandler. An exception thrown from onResult is logged,
     * and delivery to other queued callbacks still goes ahead.
     */
    public interface Callback {
        /**
         * @param value one of {@link #RESULT_REACHABLE}, {@link #RESULT_UNREACHABLE}, {@link #RESULT_TIMEOUT}, {@link #RESULT_UNKNOWN}
         */
        void onResult(@NonNull String value);
    }

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile Yodo1MasNetworkConnectivityChecker instance;

    public static Yodo1MasNetworkConnectivityChecker getInstance() {
        if (instance == null) {
            synchronized (Yodo1MasNetworkConnectivityChecker.class) {
                if (instance == null) {
                    instance = new Yodo1MasNetworkConnectivityChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get a checker, and all callers share one cache
     * and one pair of probe threads.
     */
    private Yodo1MasNetworkConnectivityChecker() {
    }

    // MARK: - State

    /** Background executor for the HTTP probe ({@code runInternetProbeSync}). */
    private final ExecutorService internetProbeExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "MasInternetProbe"));

    /** Background executor for host-specific TCP connect probes ({@code checkHost}). */
    private final ExecutorService tcpHostProbeExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "MasTcpHostProbe"));

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever executor produced the
     * result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Internet probe state (in-flight state protected by internetCheckLock).
    private final Object internetCheckLock = new Object();
    /**
     * Holds the last HTTP probe outcome, read together with internetCheckCachedAtElapsedMs, where
     * 0 means nothing is cached yet. Elapsed realtime is used so that changes to the wall clock
     * cannot stretch or cut the five-second window.
     */
    private String internetCheckCachedResult;
    private long internetCheckCachedAtElapsedMs;
    /**
     * Set by the caller that schedules a probe and cleared by the worker once it has taken the
     * pending list. While it is true, new callers are queued instead of starting another probe.
     */
    private boolean internetCheckInProgress = false;
    /**
     * Holds only the callers that arrived during a probe. The caller that started the probe is
     * captured by the worker lambda and is delivered first.
     */
    private final List<Callback> internetCheckPendingCallbacks = new ArrayList<>();

    // Per-host TCP probe state: key = "host:port" (protected by tcpHostProbeLock).
    public static final class TcpHostProbeSlot {
        /**
         * These fields mean the same as the internet-probe fields, but there is one slot for each
         * host:port key. They are read and written only while tcpHostProbeLock is held.
         */
        String cachedResult;
        long cachedAtElapsedMs;
        boolean inProgress;
        final List<Callback> pendingCallbacks = new ArrayList<>();

        private TcpHostProbeSlot() {
        }
    }

    private final Object tcpHostProbeLock = new Object();
    /**
     * A slot is created on the first request for a key and is not removed anywhere in this class,
     * so the map holds one entry for each distinct host:port ever checked.
     */
    private final Map<String, TcpHostProbeSlot> tcpHostProbeSlots = new HashMap<>();

    // MARK: - Core Check

    /**
     * Asynchronously check internet reachability via the HTTP probe.
     * Returns cached result if still valid (within 5000ms window). Concurrent callers
     * share a single in-flight probe; results are delivered on main thread.
     */
    public void check(@NonNull Context context, @NonNull Callback callback) {
        // Only the application context reaches the worker, so a passed-in Activity is not held by
        // the background task. A null context, despite @NonNull, gets an immediate unreachable
        // result.
        Context cx = context != null ? context.getApplicationContext() : null;
        if (cx == null) {
            deliverResultOnMainThread(callback, RESULT_UNREACHABLE);
            return;
        }
        // Return cached result if within validity window
        if (internetCheckCachedAtElapsedMs != 0
                && (SystemClock.elapsedRealtime() - internetCheckCachedAtElapsedMs) < PROBE_CACHE_VALIDITY_MS) {
            // This cache test runs before the lock is taken. Example: a probe that finished at
            // elapsed 10000 ms is reused by calls up to 14999 ms, and a call at 15000 ms goes on
            // to start a new probe.
            deliverResultOnMainThread(callback, internetCheckCachedResult);
            return;
        }
        // Coalesce with in-flight probe
        synchronized (internetCheckLock) {
            // The flag is tested and set under the same lock, so only the caller that finds it
            // clear schedules a worker task. Every other caller in the burst waits in the pending
            // list.
            if (internetCheckInProgress) {
                internetCheckPendingCallbacks.add(callback);
                return;
            }
            internetCheckInProgress = true;
        }
        // Runs on the single probe thread. Any exception becomes unreachable, so the in-progress
        // flag is still cleared and queued callers still get an answer.
        internetProbeExecutor.execute(() -> {
            String result;
            try {
                result = runInternetProbeSync(cx);
            } catch (Exception e) {
                VStringUtils.logException(e, new StringBuilder("Internet probe exception: "), TAG);
                result = RESULT_UNREACHABLE;
            }
            final String outcome = result;
            // The cache is written before the pending list is drained. A caller that arrives after
            // the flag clears therefore hits the fresh result instead of starting another probe.
            internetCheckCachedResult = outcome;
            internetCheckCachedAtElapsedMs = SystemClock.elapsedRealtime();
            List<Callback> all;
            synchronized (internetCheckLock) {
                // The list is copied and cleared under the lock, and the results are posted
                // outside it, so no callback delivery happens while the lock is held. The starting
                // caller comes first, followed by the queued callers in arrival order.
                all = new ArrayList<>(1 + internetCheckPendingCallbacks.size());
                all.add(callback);
                all.addAll(internetCheckPendingCallbacks);
                internetCheckPendingCallbacks.clear();
                internetCheckInProgress = false;
            }
            for (Callback cb : all) {
                deliverResultOnMainThread(cb, outcome);
            }
        });
    }

    /**
     * TCP connect probe to the host in {@code baseUrl}.
     * Results are cached per-host for up to 5000ms and delivered on the main thread.
     */
    public void checkHost(@NonNull Context context, @NonNull String baseUrl, @NonNull Callback callback) {
        Context cx = context != null ? context.getApplicationContext() : null;
        if (cx == null) {
            deliverResultOnMainThread(callback, RESULT_UNREACHABLE);
            return;
        }
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL.
        // Such input, and a URL with an empty host, are reported as unreachable without any probe.
        HttpUrl parsed = HttpUrl.parse(baseUrl);
        if (parsed == null || TextUtils.isEmpty(parsed.host())) {
            Yodo1MasLog.d(TAG, "checkHost: invalid baseUrl=" + baseUrl);
            deliverResultOnMainThread(callback, RESULT_UNREACHABLE);
            return;
        }
        final String host = parsed.host();
        final int port = parsed.port();
        final String cacheKey = host + ":" + port;

        // Unlike check, this method does slot creation, the cache test and queueing all inside one
        // locked block.
        synchronized (tcpHostProbeLock) {
            TcpHostProbeSlot slot = tcpHostProbeSlots.get(cacheKey);
            if (slot == null) { slot = new TcpHostProbeSlot(); tcpHostProbeSlots.put(cacheKey, slot); }
            if (slot.cachedAtElapsedMs != 0
                    && (SystemClock.elapsedRealtime() - slot.cachedAtElapsedMs) < PROBE_CACHE_VALIDITY_MS) {
                deliverResultOnMainThread(callback, slot.cachedResult);
                return;
            }
            if (slot.inProgress) { slot.pendingCallbacks.add(callback); return; }
            slot.inProgress = true;
        }

        tcpHostProbeExecutor.execute(() -> {
            String result;
            try {
                result = runTcpHostProbeSync(cx, host, port);
            } catch (Exception e) {
                VStringUtils.logException(e, new StringBuilder("TCP host probe exception: "), TAG);
                result = RESULT_UNREACHABLE;
            }
            final String outcome = result;
            List<Callback> all;
            synchronized (tcpHostProbeLock) {
                // The slot is looked up again rather than captured. If it is missing, only the
                // starting caller is told, and no result is cached.
                TcpHostProbeSlot slot = tcpHostProbeSlots.get(cacheKey);
                if (slot == null) { all = new ArrayList<>(1); all.add(callback); }
                else {
                    slot.cachedResult = outcome;
                    slot.cachedAtElapsedMs = SystemClock.elapsedRealtime();
                    all = new ArrayList<>(1 + slot.pendingCallbacks.size());
                    all.add(callback); all.addAll(slot.pendingCallbacks);
                    slot.pendingCallbacks.clear(); slot.inProgress = false;
                }
            }
            for (Callback cb : all) deliverResultOnMainThread(cb, outcome);
        });
    }

    /** Convenience: check reachability of the MAS host probe base URL. */
    public void checkMasHost(@NonNull Context context, @NonNull Callback callback) {
        // The URL returned by resolveMasHostProbeBaseUrl goes through the same parsing, caching
        // and queueing as any other checkHost call. A string that does not parse yields
        // unreachable.
        checkHost(context, Yodo1MasNetwork.resolveMasHostProbeBaseUrl(context), callback);
    }

    /** Deliver result to a single callback on the main thread with exception isolation. */
    private void deliverResultOnMainThread(@NonNull Callback callback, @NonNull String value) {
        // Each callback gets its own posted message, so one callback that throws cannot block the
        // others. Only Exception is caught here, not Error.
        mainHandler.post(() -> {
            try { callback.onResult(value); } catch (Exception e) { VStringUtils.logException(e, new StringBuilder("Callback onResult exception: "), TAG); }
        });
    }

    // MARK: - Probe Implementation

    /**
     * HTTP probe: iterate candidates in order. 2xx/3xx → "reachable"; a timeout → "timeout";
     * any other failure moves on to the next candidate. All failed → "unreachable".
     */
    private String runInternetProbeSync(Context context) {
        // When there is no active or connected network, the method returns unreachable at once,
        // with no request and no country lookup.
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return RESULT_UNREACHABLE;
        }
        int timeoutMs = probeTimeoutMsForNetwork(networkInfo);
        // Example: when isAreaGP is false and the country is JP, there are six candidates, the two
        // country URLs first and then the four base URLs. A 204 from the first one returns
        // reachable after a single request.
        for (String url : buildInternetProbeUrlList(context)) {
            int result = httpHeadProbe(url, timeoutMs);
            // A timeout ends the loop at once rather than moving to the next URL, so a slow
            // network reports timeout even if a later candidate might have answered.
            if (result == 0) return RESULT_REACHABLE;
            if (result == 1) return RESULT_TIMEOUT;
        }
        return RESULT_UNREACHABLE;
    }

    /**
     * TCP-connect probe: open a TCP connection to host:port, close immediately afterwards.
     */
    private String runTcpHostProbeSync(Context context, String host, int port) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) return RESULT_UNREACHABLE;
        int timeoutMs = probeTimeoutMsForNetwork(networkInfo);
        // The 0, 1 and -1 codes map to results just as in runInternetProbeSync, but here there is
        // a single attempt and no fallback host.
        int result = tcpConnectProbe(host, port, timeoutMs);
        if (result == 0) return RESULT_REACHABLE;
        if (result == 1) return RESULT_TIMEOUT;
        return RESULT_UNREACHABLE;
    }

    /**
     * Raw TCP connect probe via {@link Socket}.
     *
     * @return 0=reachable, 1=timeout, -1=other failure
     */
    private int tcpConnectProbe(String host, int port, int timeoutMs) {
        Socket socket = null;
        try {
            socket = new Socket();
            // Success means only that the TCP handshake completed; nothing is sent before finally
            // closes the socket. A host name that cannot be resolved surfaces as an
            // UnknownHostException, an IOException, so it counts as -1 and not as a timeout.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return 0;
        } catch (SocketTimeoutException e) {
            return 1;
        } catch (IOException e) {
            Yodo1MasLog.d(TAG, "tcpConnectProbe fail " + host + ":" + port + " — " + e.getMessage());
            return -1;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * @return 0=2xx/3xx, 1=timeout, -1=other failure (4xx/5xx, SSL error, connection refused, ...)
     */
    private int httpHeadProbe(String urlString, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // HEAD asks for headers only, which keeps each probe small whatever page the URL
            // serves.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "MAS-SDK-ConnectivityCheck/1.0");
            int code = conn.getResponseCode();
            // Example: 204 and 302 give 0, so a redirect that is not followed still counts as
            // reachable. 404 and 503 give -1, and the caller moves on to the next URL.
            boolean ok = code >= 200 && code < 400;
            // The error body is read to its end and closed before disconnect. getErrorStream may
            // return null, and drainStream returns at once in that case.
            if (!ok) drainStream(conn.getErrorStream());
            return ok ? 0 : -1;
        } catch (SocketTimeoutException e) {
            return 1;   // timeout
        } catch (IOException e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Consume and close a stream best-effort. */
    private static void drainStream(InputStream stream) {
        if (stream == null) return;
        try {
            byte[] buf = new byte[256];
            // Reads and throws away 256-byte chunks until end of stream. A read error just stops
            // the draining, and close is attempted either way.
            while (stream.read(buf) != -1) {}
        } catch (IOException ignored) {
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int probeTimeoutMsForNetwork(@NonNull NetworkInfo ni) {
        // getType is the type of the active network, and only TYPE_WIFI gets the 2000 ms timeout.
        return ni.getType() == ConnectivityManager.TYPE_WIFI
                ? PROBE_TIMEOUT_WIFI_MS
                : PROBE_TIMEOUT_CELLULAR_MS;
    }

    private List<String> buildInternetProbeUrlList(Context context) {
        // isAreaGP picks one of the two four-entry base lists. Country URLs, if any, are inserted
        // at index 0 so they are tried before the base list.
        boolean isGP = Yodo1MasUtils.isAreaGP(context);
        ArrayList<String> out = new ArrayList<>();
        String[] base = isGP ? INTERNET_PROBE_URLS_GP : INTERNET_PROBE_URLS_CN;
        out.addAll(Arrays.asList(base));
        // An empty code, such as from a locale with no country, leaves only the base list.
        String code = resolveCountryCode(context);
        if (!TextUtils.isEmpty(code)) {
            String upper = code.toUpperCase(Locale.US);
            String[] candidates = INTERNET_PROBE_URLS_BY_COUNTRY.get(upper);
            if (candidates != null) {
                out.addAll(0, Arrays.asList(candidates));
            }
        }
        return out;
    }

    private String resolveCountryCode(Context context) {
        try {
            // The region detail is used when its code is neither empty nor the literal "unknown".
            // Any exception here falls through to the locale lookup.
            Yodo1MasRegionDetail detail = Yodo1MasRegionDetailHelper.getInstance().getRegionDetail();
            if (detail != null && !TextUtils.isEmpty(detail.countryCode)
                    && !"unknown".equals(detail.countryCode)) {
                return detail.countryCode;
            }
        } catch (Exception ignored) {
        }
        try {
            // Falls back to the first configured locale and then to Locale.getDefault. getCountry
            // returns "" for a locale without a country, and buildInternetProbeUrlList treats that
            // as no country match.
            LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(
                    context.getResources().getConfiguration());
            Locale primary = localeListCompat.isEmpty() ? null : localeListCompat.get(0);
            if (primary == null) primary = Locale.getDefault();
            return primary != null ? primary.getCountry() : "";
        } catch (Exception ignored) {
            return Locale.getDefault().getCountry();
        }
    }

    /**
     * Requires {@code android.permission.ACCESS_NETWORK_STATE}; errors are logged and yield {@code null}.
     */
    @SuppressLint("MissingPermission")
    private NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // A failure here, such as a SecurityException when the permission is missing, is
            // logged and turns into null. Both probe paths then report unreachable.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            VStringUtils.logException(e, new StringBuilder("getActiveNetworkInfo error: "), TAG);
        }
        return null;
    }
}
