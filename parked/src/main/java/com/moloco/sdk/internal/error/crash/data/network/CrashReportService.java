/*
 * Declares one suspending network call that sends a compressed crash-report byte body to the given
 * URL and yields a CrashReportResponse through the Continuation.
 */
package com.moloco.sdk.internal.error.crash.data.network;

public abstract interface CrashReportService {
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object send(@org.jetbrains.annotations.NotNull()
    java.lang.String url, @org.jetbrains.annotations.NotNull()
    byte[] compressedBody, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super com.moloco.sdk.internal.error.crash.data.network.CrashReportResponse> $completion);
}
