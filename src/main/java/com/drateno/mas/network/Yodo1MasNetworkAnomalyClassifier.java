package com.drateno.mas.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Maps an HTTP status or a transport exception to an anomaly category string.
 */
public final class Yodo1MasNetworkAnomalyClassifier {

    /** Connect failed because the network or host is unreachable. */
    public static final String NO_NETWORK = "no_network";
    public static final String TIMEOUT = "timeout";
    public static final String DNS_FAILURE = "dns_failure";
    public static final String SSL_ERROR = "ssl_error";
    /** Connect failed for a reason other than an unreachable network. */
    public static final String CONNECTION_LOST = "connection_lost";
    public static final String SERVER_ERROR = "server_error";
    public static final String CLIENT_ERROR = "client_error";
    public static final String TRANSPORT_ERROR = "transport_error";
    public static final String SERIALIZATION_ERROR = "serialization_error";

    /**
     * @param httpStatus HTTP code from response (0 when no HTTP response)
     * @param cause      exception when {@code httpStatus == 0} (may be {@code null})
     * @return never {@code null}
     */
    @NonNull
    public static String classify(int httpStatus, @Nullable Throwable cause) {
        // Statuses 1xx, 3xx, negative ones, and 0 with a null cause all fall through to
        // TRANSPORT_ERROR.
        if (httpStatus >= 200 && httpStatus < 300) {
            // 2xx but the caller treated it as a failure
            return SERIALIZATION_ERROR;
        }
        // The 5xx check must come before the 4xx one, because every code of 500 or more also
        // passes the 400 test.
        if (httpStatus >= 500) return SERVER_ERROR;
        if (httpStatus >= 400) return CLIENT_ERROR;
        if (httpStatus == 0 && cause != null) {
            return classifyTransportError(cause);
        }
        return TRANSPORT_ERROR;
    }

    @NonNull
    private static String classifyTransportError(@NonNull Throwable ex) {
        if (ex instanceof SocketTimeoutException) {
            return TIMEOUT;
        }
        // SocketTimeoutException is a subclass of InterruptedIOException, so both map to TIMEOUT
        // whichever check runs first. Any other interrupted I/O, such as an interrupted thread, is
        // also reported as TIMEOUT.
        if (ex instanceof InterruptedIOException) {
            return TIMEOUT;
        }
        if (ex instanceof UnknownHostException) {
            return DNS_FAILURE;
        }
        if (ex instanceof SSLException) {
            return SSL_ERROR;
        }
        if (ex instanceof ConnectException) {
            return isNoNetworkConnect(ex) ? NO_NETWORK : CONNECTION_LOST;
        }
        // The specific IOException subclasses above must stay ahead of this general check, or they
        // would all collapse into TRANSPORT_ERROR.
        if (ex instanceof IOException) {
            return TRANSPORT_ERROR;
        }
        return TRANSPORT_ERROR;
    }

    /**
     * Decides only by the exception message text. A null message, or one without these markers,
     * gives CONNECTION_LOST.
     */
    private static boolean isNoNetworkConnect(@NonNull Throwable ex) {
        String msg = ex.getMessage();
        if (msg == null) return false;
        return msg.contains("Network is unreachable")
                || msg.contains("ENETUNREACH")
                || msg.contains("EHOSTUNREACH");
    }

    private Yodo1MasNetworkAnomalyClassifier() {
    }
}
