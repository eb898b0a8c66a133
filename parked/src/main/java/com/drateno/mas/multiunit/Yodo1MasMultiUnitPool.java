package com.drateno.mas.multiunit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State machine and bookkeeping for the AppLovin multi-unit pool. Holds at most
 * {@link #CAPACITY} loading, ready or showing sub-units at a time.
 */
public final class Yodo1MasMultiUnitPool<A extends Yodo1MasAdAdapterBase> {

  /**
   * Also the size limit used by freeSlots() and isFull(), and the initial capacity of the dispatch
   * lists, which hold at most one priority-0 entry and one other entry.
   */
  public static final int CAPACITY = 2;

  public enum State {
    IDLE,
    LOADING,
    READY,
    FAILED,
    TIMED_OUT,
    SHOWING
  }

  /** Per-sub-unit bookkeeping. */
  public static final class Entry<A extends Yodo1MasAdAdapterBase> {
    public final String adUnitId;
    public final int priority;
    public final int order;
    public State state = State.IDLE;
    public A adapter;
    public String requestId;
    public String roundId;
    public double ecpm;
    public long dispatchAt;
    /**
     * Compared with the pool's roundSeq to skip entries already requested this round. It starts at
     * 0 and so does roundSeq, so nothing is requestable until beginRound() is called with a
     * non-zero sequence.
     */
    public int lastRequestedRoundSeq;

    public Entry(String adUnitId, int priority, int order) {
      this.adUnitId = adUnitId;
      this.priority = priority;
      this.order = order;
    }

    public boolean isReady() {
      return state == State.READY;
    }

    public boolean isLoading() {
      return state == State.LOADING;
    }
  }

  /**
   * Mutated without locking; only the snapshot fields below are meant for other threads.
   */
  private final List<Entry<A>> entries = new ArrayList<>();
  private int roundSeq;
  private boolean roundActive;

  /**
   * Snapshot of "any entry is READY/LOADING", re-published after each state
   * transition. Volatile so it can be read from any thread without iterating
   * the live {@link #entries} list.
   */
  private volatile boolean snapshotHasReady;
  private volatile boolean snapshotLoading;

  public Yodo1MasMultiUnitPool(@NonNull Yodo1MasMultiUnitResolution resolution) {
    for (Yodo1MasAppLovinAdUnit unit : resolution.units) {
      entries.add(new Entry<>(unit.adUnitId, unit.priority, unit.order));
    }
  }

  /** Re-publishes the {@link #snapshotHasReady}/{@link #snapshotLoading} fields. */
  private void publishSnapshot() {
    // SHOWING, FAILED, TIMED_OUT and IDLE entries set neither flag.
    boolean ready = false;
    boolean loading = false;
    for (Entry<A> candidate : entries) {
      if (candidate.state == State.READY) {
        ready = true;
      } else if (candidate.state == State.LOADING) {
        loading = true;
      }
    }
    snapshotHasReady = ready;
    snapshotLoading = loading;
  }

  // ── Round lifecycle ─────────────────────────────────────────────────────────

  /** Starts a new round; failed and timed-out entries become idle again. */
  public void beginRound(int newRoundSeq) {
    // lastRequestedRoundSeq is not cleared here. A new sequence is what makes entries requestable
    // again: an entry dispatched in round 3 has lastRequestedRoundSeq 3 and becomes eligible after
    // beginRound(4), but not after beginRound(3).
    roundSeq = newRoundSeq;
    roundActive = true;
    for (Entry<A> entry : entries) {
      // No publishSnapshot() is needed: FAILED or TIMED_OUT to IDLE changes neither the ready flag
      // nor the loading flag.
      if (entry.state == State.FAILED || entry.state == State.TIMED_OUT) {
        entry.state = State.IDLE;
      }
    }
  }

  /**
   * Resets round tracking for a new session; failed and timed-out entries become
   * idle, ready / loading / showing entries keep their state.
   */
  public void resetForNewSession() {
    roundActive = false;
    roundSeq = 0;
    for (Entry<A> entry : entries) {
      // Together with roundSeq = 0 this keeps every entry non-requestable until the next
      // beginRound() with a non-zero sequence.
      entry.lastRequestedRoundSeq = 0;
      if (entry.state == State.FAILED || entry.state == State.TIMED_OUT) {
        entry.state = State.IDLE;
      }
    }
  }

  public void endRound() {
    roundActive = false;
  }

  public boolean isRoundActive() {
    return roundActive;
  }

  public int getRoundSeq() {
    return roundSeq;
  }

  // ── Capacity / completion ───────────────────────────────────────────────────

  public int occupiedCount() {
    return readyCount() + loadingCount() + showingCount();
  }

  public int freeSlots() {
    // markLoading() does not check capacity, so the occupied count can exceed CAPACITY; the clamp
    // then yields 0 instead of a negative count.
    return Math.max(0, CAPACITY - occupiedCount());
  }

  /** True when no new sub-unit can be dispatched (capacity full). */
  public boolean isFull() {
    return occupiedCount() >= CAPACITY;
  }

  /** True when the round has nothing left to do. */
  public boolean isRoundComplete() {
    // Loading entries are left out here: one READY and one LOADING is not yet complete, while two
    // READY entries complete the round even if others are loading.
    if (readyCount() + showingCount() >= CAPACITY) {
      return true;
    }
    // Otherwise the round is done only when nothing is in flight and no idle entry is left
    // unrequested this round.
    return loadingCount() == 0 && !hasRequestableEntry();
  }

  // ── Queries ─────────────────────────────────────────────────────────────────

  public int readyCount() {
    int count = 0;
    for (Entry<A> entry : entries) {
      if (entry.state == State.READY) {
        count++;
      }
    }
    return count;
  }

  public int loadingCount() {
    int count = 0;
    for (Entry<A> entry : entries) {
      if (entry.state == State.LOADING) {
        count++;
      }
    }
    return count;
  }

  public int showingCount() {
    int count = 0;
    for (Entry<A> entry : entries) {
      if (entry.state == State.SHOWING) {
        count++;
      }
    }
    return count;
  }

  /** True if any entry is loading. */
  public boolean hasLoading() {
    return loadingCount() > 0;
  }

  /** True if any entry is ready. */
  public boolean hasReady() {
    return readyCount() > 0;
  }

  /** "Any entry is READY" as last published; safe to read from any thread. */
  public boolean snapshotHasReady() {
    return snapshotHasReady;
  }

  /** "Any entry is LOADING" as last published; safe to read from any thread. */
  public boolean snapshotHasLoading() {
    return snapshotLoading;
  }

  public boolean hasRequestableEntry() {
    for (Entry<A> entry : entries) {
      if (entry.state == State.IDLE && entry.lastRequestedRoundSeq != roundSeq) {
        return true;
      }
    }
    return false;
  }

  /**
   * Idle entries for the first dispatch: the first idle priority-0 entry and the
   * idle non-zero-priority entry with the highest priority (lowest order on ties).
   */
  @NonNull
  public List<Entry<A>> initialDispatchEntries() {
    Entry<A> priority0Idle = null;
    Entry<A> priority1Idle = null;
    for (Entry<A> entry : entries) {
      if (entry.state != State.IDLE) {
        continue;
      }
      // Priority 0 takes the first idle one in list order. Every other priority, negative ones
      // included, competes for the second slot. lastRequestedRoundSeq and free slots are ignored.
      if (entry.priority == 0) {
        if (priority0Idle == null) {
          priority0Idle = entry;
        }
      } else if (priority1Idle == null
          || entry.priority > priority1Idle.priority
          || (entry.priority == priority1Idle.priority && entry.order < priority1Idle.order)) {
        priority1Idle = entry;
      }
    }
    List<Entry<A>> result = new ArrayList<>(CAPACITY);
    if (priority0Idle != null) {
      result.add(priority0Idle);
    }
    if (priority1Idle != null) {
      result.add(priority1Idle);
    }
    return result;
  }

  /**
   * New-round counterpart to {@link #initialDispatchEntries()}. Considers every
   * entry that is not ready, loading or showing.
   */
  @NonNull
  public List<Entry<A>> initialDispatchEntriesForNewRound() {
    Entry<A> priority0Idle = null;
    Entry<A> priority1Idle = null;
    // Unlike initialDispatchEntries(), FAILED and TIMED_OUT entries qualify as well.
    for (Entry<A> entry : entries) {
      if (entry.state == State.READY
          || entry.state == State.LOADING
          || entry.state == State.SHOWING) {
        continue;
      }
      if (entry.priority == 0) {
        if (priority0Idle == null) {
          priority0Idle = entry;
        }
      } else if (priority1Idle == null
          || entry.priority > priority1Idle.priority
          || (entry.priority == priority1Idle.priority && entry.order < priority1Idle.order)) {
        priority1Idle = entry;
      }
    }

    List<Entry<A>> result = new ArrayList<>(CAPACITY);
    if (priority0Idle != null) {
      result.add(priority0Idle);
    }
    if (priority1Idle != null) {
      result.add(priority1Idle);
    }
    return result;
  }

  /**
   * Idle entries not yet requested in the current round, ordered by priority
   * descending, then order ascending.
   */
  @NonNull
  public List<Entry<A>> refillCandidates() {
    List<Entry<A>> result = new ArrayList<>();
    for (Entry<A> entry : entries) {
      // Uses the same test as hasRequestableEntry(); the two must stay in sync.
      if (entry.state == State.IDLE && entry.lastRequestedRoundSeq != roundSeq) {
        result.add(entry);
      }
    }
    // The sort is stable, so entries with equal priority and order keep their list order.
    java.util.Collections.sort(result, (a, b) -> {
      int delta = Integer.compare(b.priority, a.priority);
      return delta != 0 ? delta : Integer.compare(a.order, b.order);
    });
    return result;
  }

  /**
   * New-round counterpart to {@link #refillCandidates()}. Includes every entry
   * that is not ready, loading or showing.
   */
  @NonNull
  public List<Entry<A>> refillCandidatesForNewRound() {
    List<Entry<A>> result = new ArrayList<>();
    for (Entry<A> entry : entries) {
      if (entry.state == State.READY
          || entry.state == State.LOADING
          || entry.state == State.SHOWING) {
        continue;
      }
      result.add(entry);
    }
    java.util.Collections.sort(result, (a, b) -> {
      int delta = Integer.compare(b.priority, a.priority);
      return delta != 0 ? delta : Integer.compare(a.order, b.order);
    });
    return result;
  }

  /**
   * Ready entries in eCPM-then-priority-then-order sort order. Index 0 is the
   * entry returned by {@link #bestReady()}.
   */
  @NonNull
  public List<Entry<A>> readyEntriesInSelectionOrder() {
    List<Entry<A>> ready = new ArrayList<>();
    for (Entry<A> entry : entries) {
      if (entry.state == State.READY) {
        ready.add(entry);
      }
    }
    Collections.sort(ready, (a, b) -> {
      // Zero and negative eCPM compare as equal. For example, entries at -1.0 and 0.0 tie, and
      // priority then decides.
      int ecpmDelta = Double.compare(normalizeEcpm(b.ecpm), normalizeEcpm(a.ecpm));
      if (ecpmDelta != 0) {
        return ecpmDelta;
      }
      int priorityDelta = Integer.compare(b.priority, a.priority);
      if (priorityDelta != 0) {
        return priorityDelta;
      }
      return Integer.compare(a.order, b.order);
    });
    return ready;
  }

  @Nullable
  public Entry<A> bestReady() {
    List<Entry<A>> readyEntries = readyEntriesInSelectionOrder();
    return readyEntries.isEmpty() ? null : readyEntries.get(0);
  }

  @Nullable
  public Entry<A> entryForAdapter(@Nullable A adapter) {
    if (adapter == null) {
      return null;
    }
    for (Entry<A> entry : entries) {
      // Matches by reference identity, not equals().
      if (entry.adapter == adapter) {
        return entry;
      }
    }
    return null;
  }

  @Nullable
  public Entry<A> entryForUnit(@Nullable String unitId) {
    if (unitId == null) {
      return null;
    }
    for (Entry<A> entry : entries) {
      // Returns the first match, so if two entries share a unit id, the later one is never found.
      if (unitId.equals(entry.adUnitId)) {
        return entry;
      }
    }
    return null;
  }

  @NonNull
  public List<Entry<A>> entries() {
    // Read-only view of the list only; the Entry fields remain writable through it.
    return Collections.unmodifiableList(entries);
  }

  private static double normalizeEcpm(double ecpm) {
    return ecpm <= 0.0 ? 0.0 : ecpm;
  }

  // ── State transitions ───────────────────────────────────────────────────────

  public void markLoading(
      @NonNull Entry<A> entry,
      @NonNull String requestId,
      @NonNull String roundId,
      long dispatchAt) {
    entry.state = State.LOADING;
    entry.requestId = requestId;
    entry.roundId = roundId;
    entry.dispatchAt = dispatchAt;
    // Stamps the current round so refillCandidates() and hasRequestableEntry() skip this entry
    // until the sequence changes.
    entry.lastRequestedRoundSeq = roundSeq;
    publishSnapshot();
  }

  public void markReady(@NonNull Entry<A> entry, double ecpm, long readyAt) {
    entry.state = State.READY;
    entry.ecpm = ecpm;
    publishSnapshot();
  }

  /**
   * Updates the eCPM of a {@link State#READY} entry. Returns {@code false} if the
   * unit is unknown or not ready.
   */
  public boolean refreshReadyEcpm(@NonNull String adUnitId, double ecpm) {
    Entry<A> entry = entryForUnit(adUnitId);
    if (entry == null || entry.state != State.READY) {
      return false;
    }
    entry.ecpm = ecpm;
    publishSnapshot();
    return true;
  }

  public void markFailed(@NonNull Entry<A> entry) {
    // The adapter and request data are kept. Only beginRound() and resetForNewSession() return
    // FAILED entries to IDLE, and they do not clear those fields.
    entry.state = State.FAILED;
    publishSnapshot();
  }

  public void markTimedOut(@NonNull Entry<A> entry) {
    entry.state = State.TIMED_OUT;
    publishSnapshot();
  }

  public void markShowing(@NonNull Entry<A> entry) {
    entry.state = State.SHOWING;
    publishSnapshot();
  }

  /**
   * Resets an entry back to {@link State#IDLE} and clears its adapter and request data.
   * {@link Entry#lastRequestedRoundSeq} is kept, so the entry is not requested again
   * in the same round.
   */
  public void resetToIdle(@NonNull Entry<A> entry) {
    entry.state = State.IDLE;
    // Clearing the adapter means entryForAdapter() no longer finds this entry through its old
    // adapter.
    entry.adapter = null;
    entry.requestId = null;
    entry.roundId = null;
    entry.dispatchAt = 0L;
    entry.ecpm = 0.0d;
    publishSnapshot();
  }
}
