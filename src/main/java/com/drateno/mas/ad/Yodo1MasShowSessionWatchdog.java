package com.drateno.mas.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Timer for a show session with pause/resume support. The listener fires on the
 * main thread when {@link #elapsedMs()} reaches the timeout.
 *
 * <p>The class is not internally synchronised; call it from a single thread (the
 * main thread, in practice). Timer callbacks are guarded by both
 * {@link #clockPaused} and a timer generation token, so any callback that races
 * with {@link #pauseClock()} or {@link #endSession()} becomes a no-op.
 */
public final class Yodo1MasShowSessionWatchdog {

    public interface Listener {
        void onShowSessionExpired(long elapsedMs);
    }

    private final long timeoutMs;
    @NonNull private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long startedAt;
    private long pausedAt;
    private long pausedTotal;
    private boolean sessionOpen;
    private boolean clockPaused;
    @Nullable private Runnable timerRunnable;
    /**
     * Bumped on every cancel and schedule; a posted runnable acts only if this still equals the
     * value it captured.
     */
    private int timerGeneration;

    public Yodo1MasShowSessionWatchdog(long timeoutMs, @NonNull Listener listener) {
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    private void cancelTimer() {
        timerGeneration++;
        Runnable r = timerRunnable;
        timerRunnable = null;
        if (r != null) handler.removeCallbacks(r);
    }

    private static long clock() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The session is closed before the listener runs, so a listener that calls beginSession
     * reopens it and is not undone afterwards.
     */
    private void handleExpiry() {
        if (!sessionOpen) return;
        if (clockPaused) return;
        long elapsed = elapsedMs();
        sessionOpen = false;
        listener.onShowSessionExpired(elapsed);
    }

    /**
     * With timeoutMs of zero or less no timer is posted and the session never expires on its own.
     * Example: timeout 5000, paused after 3000 ms for 2000 ms; on resume elapsed is 3000 and the
     * timer is set for 2000 ms.
     */
    private void scheduleTimer() {
        if (timeoutMs <= 0) return;
        cancelTimer();
        long remaining = timeoutMs - elapsedMs();
        if (remaining < 0) remaining = 0;
        final int generationAtSchedule = ++timerGeneration;
        timerRunnable = () -> {
            if (generationAtSchedule != timerGeneration) return;
            timerRunnable = null;
            handleExpiry();
        };
        handler.postDelayed(timerRunnable, remaining);
    }

    /**
     * Starts (or restarts) the watchdog. Call on main thread.
     */
    public void beginSession() {
        cancelTimer();
        sessionOpen = true;
        clockPaused = false;
        startedAt = clock();
        pausedAt = 0L;
        pausedTotal = 0L;
        scheduleTimer();
    }

    /**
     * Accumulated active session time. Stops advancing while paused or when no
     * session is open.
     */
    public long elapsedMs() {
        if (!sessionOpen) return 0L;
        // While paused, time is frozen at pausedAt so paused intervals never count.
        long now = clockPaused ? pausedAt : clock();
        return (now - startedAt) - pausedTotal;
    }

    /**
     * Tears down the watchdog. Safe to call from any state.
     */
    public void endSession() {
        sessionOpen = false;
        clockPaused = false;
        cancelTimer();
    }

    public boolean isClockPaused() { return clockPaused; }

    public boolean isSessionOpen() { return sessionOpen; }

    /**
     * Suspends the session clock. Call on main thread. Idempotent.
     */
    public void pauseClock() {
        if (!sessionOpen) return;
        if (clockPaused) return;
        clockPaused = true;
        pausedAt = clock();
        cancelTimer();
    }

    /**
     * Resumes the session clock with the paused interval subtracted from
     * the expiry target. Call on main thread. Idempotent.
     */
    public void resumeClock() {
        if (!sessionOpen) return;
        if (!clockPaused) return;
        pausedTotal += (clock() - pausedAt);
        pausedAt = 0L;
        clockPaused = false;
        scheduleTimer();
    }
}
