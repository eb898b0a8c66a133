/*
 * Declares the data-access contract for stored crash reports: fetching all reports or one by id,
 * deleting by id, bumping a per-report attempt counter, setting a not-before time, purging by age
 * or attempt limit, trimming the oldest rows, and inserting a report from its separate fields.
 * Methods taking a Continuation are Kotlin suspend functions seen from Java and deliver their
 * result through it; count, deleteOldest and insertReport are plain blocking calls that return
 * directly.
 */
package com.moloco.sdk.internal.error.crash.data.local;

public abstract interface CrashReportDao {
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object getAll(@org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super java.util.List<com.moloco.sdk.internal.error.crash.model.CrashReport>> $completion);
    
    public abstract int count();
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object getById(long id, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super com.moloco.sdk.internal.error.crash.model.CrashReport> $completion);
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object deleteById(long id, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object incrementAttemptCount(long id, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object updateNotBefore(long id, long notBefore, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
    
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Object deleteExpired(long createdBefore, int maxAttempts, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super java.lang.Integer> $completion);
    
    public abstract void deleteOldest(int excess);
    
    /**
     * Takes the report's fields one by one rather than an entity, and returns a nullable Long, so
     * a caller has to handle a null result.
     */
    @org.jetbrains.annotations.Nullable()
    public abstract java.lang.Long insertReport(@org.jetbrains.annotations.NotNull()
    java.lang.String reportJson, @org.jetbrains.annotations.NotNull()
    java.lang.String reportingUrl, @org.jetbrains.annotations.NotNull()
    java.lang.String eventId, @org.jetbrains.annotations.NotNull()
    java.lang.String crashAppVersion, long crashTimestampMs, long createdAtMs);
}
