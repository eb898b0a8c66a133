/*
 * Reads and writes rows of the crash_reports SQLite table through Room, implementing
 * CrashReportStore. The constructor builds one insertion adapter and five reusable UPDATE/DELETE
 * statements tied to the given RoomDatabase; every write acquires its statement, binds arguments
 * in placeholder order, runs inside a database transaction and releases the statement in a finally
 * block. Suspending methods hand a Callable to CoroutinesRoom.execute, which completes the
 * Continuation, while insert, deleteOldest and count block the calling thread. Both read methods
 * map cursor rows into CrashReportEntity the same way, turning NULL text columns into null.
 */
package com.moloco.sdk.internal.error.crash.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CrashReportDaoImpl implements CrashReportStore {
    
    /**
     * Shared by every method: statements are compiled against it and all transactions begin and
     * end on it.
     */
    public final RoomDatabase __db;
    
    public final EntityInsertionAdapter<CrashReportEntity> __insertionAdapterOfCrashReportEntity;
    
    /**
     * Each SharedSQLiteStatement holds a compiled statement reused across calls; a caller must
     * release what it acquires, which every method here does in a finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteOldest;
    
    public final SharedSQLiteStatement __preparedStmtOfIncrementAttemptCount;
    
    public final SharedSQLiteStatement __preparedStmtOfUpdateNotBeforeMs;
    
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;
    
    public final SharedSQLiteStatement __preparedStmtOfDeleteExpired;
    
    /**
     * Only builds the statement objects; each SQL string is taken from createQuery when that
     * statement is first compiled.
     */
    public CrashReportDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCrashReportEntity = new EntityInsertionAdapter<CrashReportEntity>(__db) {
            @java.lang.Override()
            public String createQuery() {
                // OR IGNORE skips a row that would break a table constraint instead of failing,
                // and nullif(?, 0) sends NULL instead of an id of 0, so an entity with id 0 does
                // not store 0 as its id while an entity with id 7 is inserted with 7.
                return "INSERT OR IGNORE INTO `crash_reports` (`id`,`event_id`,`report_json`,`crash_app_version`,`reporting_url`,`crash_timestamp_ms`,`attempt_count`,`not_before_ms`,`created_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }
            
            @java.lang.Override()
            public void bind(SupportSQLiteStatement statement, CrashReportEntity entity) {
                // Position 1 feeds the nullif above, so 0 here means no explicit id.
                statement.bindLong(1, entity.getId());
                // Each nullable text field is bound as SQL NULL when absent, so positions 2 to 5
                // always receive a value.
                if (entity.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getEventId());
                }
                if (entity.getReportJson() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getReportJson());
                }
                if (entity.getCrashAppVersion() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getCrashAppVersion());
                }
                if (entity.getReportingUrl() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getReportingUrl());
                }
                // Positions 6 to 9 are primitives and always bound, including the attempt count
                // and not-before time supplied by the caller.
                statement.bindLong(6, entity.getCrashTimestampMs());
                statement.bindLong(7, entity.getAttemptCount());
                statement.bindLong(8, entity.getNotBeforeMs());
                statement.bindLong(9, entity.getCreatedAtMs());
            }
        };
        this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
            @java.lang.Override()
            public String createQuery() {
                // Removes the given number of rows with the smallest created_at_ms rather than
                // trimming down to a cap: with 12 rows and 2 bound, the 2 oldest go and 10 stay; 0
                // removes none, and a negative value removes all since SQLite treats a negative
                // LIMIT as no limit. Rows sharing a created_at_ms have no fixed order among
                // themselves.
                return "DELETE FROM crash_reports WHERE id IN (SELECT id FROM crash_reports ORDER BY created_at_ms ASC LIMIT ?)";
            }
        };
        this.__preparedStmtOfIncrementAttemptCount = new SharedSQLiteStatement(__db) {
            @java.lang.Override()
            public String createQuery() {
                // Increments inside SQL, so no read-then-write is needed; an unknown id changes
                // nothing.
                return "UPDATE crash_reports SET attempt_count = attempt_count + 1 WHERE id = ?";
            }
        };
        this.__preparedStmtOfUpdateNotBeforeMs = new SharedSQLiteStatement(__db) {
            @java.lang.Override()
            public String createQuery() {
                // The new time is placeholder 1 and the id placeholder 2; updateNotBeforeMs binds
                // them in that order.
                return "UPDATE crash_reports SET not_before_ms = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @java.lang.Override()
            public String createQuery() {
                return "DELETE FROM crash_reports WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
            @java.lang.Override()
            public String createQuery() {
                // A row goes if either test holds: with cutoff 1000 and limit 3, a row created at
                // 900 with 0 attempts is deleted, one created at 2000 with 3 attempts is deleted,
                // and one created at 2000 with 2 attempts stays.
                return "DELETE FROM crash_reports WHERE created_at_ms < ? OR attempt_count >= ?";
            }
        };
    }
    
    /**
     * These static accessors let the anonymous Callables reach the instance fields through
     * CrashReportDaoImpl.this.
     */
    public static SharedSQLiteStatement incrementAttemptCountStatement(CrashReportDaoImpl dao) {
        return dao.__preparedStmtOfIncrementAttemptCount;
    }
    
    public static RoomDatabase database(CrashReportDaoImpl dao) {
        return dao.__db;
    }
    
    public static SharedSQLiteStatement updateNotBeforeMsStatement(CrashReportDaoImpl dao) {
        return dao.__preparedStmtOfUpdateNotBeforeMs;
    }
    
    public static SharedSQLiteStatement deleteByIdStatement(CrashReportDaoImpl dao) {
        return dao.__preparedStmtOfDeleteById;
    }
    
    public static SharedSQLiteStatement deleteExpiredStatement(CrashReportDaoImpl dao) {
        return dao.__preparedStmtOfDeleteExpired;
    }
    
    /**
     * Blocking insert of a full entity; returns the row id from insertAndReturnId, which is -1
     * when OR IGNORE skips the row.
     */
    @java.lang.Override()
    public long insert(CrashReportEntity report) {
        // Room rejects this blocking call when it is made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        long insertAndReturnId;
        try {
            insertAndReturnId = __insertionAdapterOfCrashReportEntity.insertAndReturnId(report);
            // Only this mark commits; if the insert throws, endTransaction rolls back and the
            // exception propagates to the caller.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
        return insertAndReturnId;
    }
    
    /**
     * Returns, through the Continuation, the row with this id, or null when none matches.
     */
    @java.lang.Override()
    public java.lang.Object getById(long id, Continuation<? super CrashReportEntity> $completion) {
        // The query and its binding are prepared on the calling thread, before execution is handed
        // off.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM crash_reports WHERE id = ?", 1);
        _statement.bindLong(1, id);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false means no transaction is opened; the cancellation signal lets a cancelled coroutine
        // abort the running query.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CrashReportEntity>() {
            @java.lang.Override()
            public CrashReportEntity call() throws Exception {
                final RoomDatabase _db = database(CrashReportDaoImpl.this);
                CrashReportEntity _result = null;
                final Cursor _cursor = DBUtil.query(_db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
                    final int _cursorIndexOfReportJson = CursorUtil.getColumnIndexOrThrow(_cursor, "report_json");
                    final int _cursorIndexOfCrashAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "crash_app_version");
                    final int _cursorIndexOfReportingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "reporting_url");
                    final int _cursorIndexOfCrashTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "crash_timestamp_ms");
                    final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
                    final int _cursorIndexOfNotBeforeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "not_before_ms");
                    final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
                    // Only the first row is read; if the cursor is empty, _result stays null.
                    if (_cursor.moveToFirst()) {
                        final long _id = _cursor.getLong(_cursorIndexOfId);
                        final String _eventId = _cursor.isNull(_cursorIndexOfEventId) ? null : _cursor.getString(_cursorIndexOfEventId);
                        final String _reportJson = _cursor.isNull(_cursorIndexOfReportJson) ? null : _cursor.getString(_cursorIndexOfReportJson);
                        final String _crashAppVersion = _cursor.isNull(_cursorIndexOfCrashAppVersion) ? null : _cursor.getString(_cursorIndexOfCrashAppVersion);
                        final String _reportingUrl = _cursor.isNull(_cursorIndexOfReportingUrl) ? null : _cursor.getString(_cursorIndexOfReportingUrl);
                        final long _crashTimestampMs = _cursor.getLong(_cursorIndexOfCrashTimestampMs);
                        final int _attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
                        final long _notBeforeMs = _cursor.getLong(_cursorIndexOfNotBeforeMs);
                        final long _createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
                        _result = new CrashReportEntity(_id, _eventId, _reportJson, _crashAppVersion, _reportingUrl, _crashTimestampMs, _attemptCount, _notBeforeMs, _createdAtMs);
                    }
                } finally {
                    _cursor.close();
                    // Releasing in finally returns the pooled query even when reading throws, such
                    // as a missing column reported by getColumnIndexOrThrow.
                    _statement.release();
                }
                return _result;
            }
        }, $completion);
    }
    
    /**
     * Suspending delete; the true flag has CoroutinesRoom run the Callable in a transaction, and
     * an unknown id deletes nothing.
     */
    @java.lang.Override()
    public java.lang.Object deleteById(final long id, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @java.lang.Override()
            public Unit call() throws Exception {
                // The statement is acquired inside the Callable, on the thread Room runs it on,
                // and released only after the transaction has ended.
                final SupportSQLiteStatement _stmt = deleteByIdStatement(CrashReportDaoImpl.this).acquire();
                _stmt.bindLong(1, id);
                database(CrashReportDaoImpl.this).beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database(CrashReportDaoImpl.this).setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database(CrashReportDaoImpl.this).endTransaction();
                    deleteByIdStatement(CrashReportDaoImpl.this).release(_stmt);
                }
            }
        }, $completion);
    }
    
    /**
     * Blocking, unlike the neighbouring writes; maxCount is how many of the oldest rows to remove,
     * as the SQL of this statement shows.
     */
    @java.lang.Override()
    public void deleteOldest(int maxCount) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
        _stmt.bindLong(1, maxCount);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOldest.release(_stmt);
        }
    }
    
    /**
     * Suspending counterpart of the increment statement; its result is Unit, so callers cannot
     * tell whether any row matched.
     */
    @java.lang.Override()
    public java.lang.Object incrementAttemptCount(final long id, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @java.lang.Override()
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = incrementAttemptCountStatement(CrashReportDaoImpl.this).acquire();
                _stmt.bindLong(1, id);
                database(CrashReportDaoImpl.this).beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database(CrashReportDaoImpl.this).setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database(CrashReportDaoImpl.this).endTransaction();
                    incrementAttemptCountStatement(CrashReportDaoImpl.this).release(_stmt);
                }
            }
        }, $completion);
    }
    
    @java.lang.Override()
    public java.lang.Object updateNotBeforeMs(final long id, final long notBeforeMs, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @java.lang.Override()
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = updateNotBeforeMsStatement(CrashReportDaoImpl.this).acquire();
                _stmt.bindLong(1, notBeforeMs);
                _stmt.bindLong(2, id);
                database(CrashReportDaoImpl.this).beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    database(CrashReportDaoImpl.this).setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database(CrashReportDaoImpl.this).endTransaction();
                    updateNotBeforeMsStatement(CrashReportDaoImpl.this).release(_stmt);
                }
            }
        }, $completion);
    }
    
    /**
     * Removes rows past the age cutoff or at the attempt limit and returns how many rows were
     * deleted.
     */
    @java.lang.Override()
    public java.lang.Object deleteExpired(final long createdBeforeMs, final int maxAttemptCount, Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @java.lang.Override()
            public Integer call() throws Exception {
                final SupportSQLiteStatement _stmt = deleteExpiredStatement(CrashReportDaoImpl.this).acquire();
                _stmt.bindLong(1, createdBeforeMs);
                _stmt.bindLong(2, maxAttemptCount);
                database(CrashReportDaoImpl.this).beginTransaction();
                // _result is assigned only on success; if the delete throws, the exception leaves
                // before the return.
                Integer _result;
                try {
                    _result = _stmt.executeUpdateDelete();
                    database(CrashReportDaoImpl.this).setTransactionSuccessful();
                } finally {
                    database(CrashReportDaoImpl.this).endTransaction();
                    deleteExpiredStatement(CrashReportDaoImpl.this).release(_stmt);
                }
                return _result;
            }
        }, $completion);
    }
    
    /**
     * Returns every row oldest first by created_at_ms, or an empty list when the table is empty.
     */
    @java.lang.Override()
    public java.lang.Object getAll(Continuation<? super List<CrashReportEntity>> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM crash_reports ORDER BY created_at_ms ASC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CrashReportEntity>>() {
            @java.lang.Override()
            public List<CrashReportEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database(CrashReportDaoImpl.this), _statement, false, null);
                List<CrashReportEntity> _result;
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
                    final int _cursorIndexOfReportJson = CursorUtil.getColumnIndexOrThrow(_cursor, "report_json");
                    final int _cursorIndexOfCrashAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "crash_app_version");
                    final int _cursorIndexOfReportingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "reporting_url");
                    final int _cursorIndexOfCrashTimestampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "crash_timestamp_ms");
                    final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
                    final int _cursorIndexOfNotBeforeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "not_before_ms");
                    final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
                    // The list is sized from the cursor's row count so it is allocated once; an
                    // empty table yields an empty list rather than null.
                    _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final long _id = _cursor.getLong(_cursorIndexOfId);
                        final String _eventId = _cursor.isNull(_cursorIndexOfEventId) ? null : _cursor.getString(_cursorIndexOfEventId);
                        final String _reportJson = _cursor.isNull(_cursorIndexOfReportJson) ? null : _cursor.getString(_cursorIndexOfReportJson);
                        final String _crashAppVersion = _cursor.isNull(_cursorIndexOfCrashAppVersion) ? null : _cursor.getString(_cursorIndexOfCrashAppVersion);
                        final String _reportingUrl = _cursor.isNull(_cursorIndexOfReportingUrl) ? null : _cursor.getString(_cursorIndexOfReportingUrl);
                        final long _crashTimestampMs = _cursor.getLong(_cursorIndexOfCrashTimestampMs);
                        final int _attemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
                        final long _notBeforeMs = _cursor.getLong(_cursorIndexOfNotBeforeMs);
                        final long _createdAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
                        _result.add(new CrashReportEntity(_id, _eventId, _reportJson, _crashAppVersion, _reportingUrl, _crashTimestampMs, _attemptCount, _notBeforeMs, _createdAtMs));
                    }
                } finally {
                    _cursor.close();
                    _statement.release();
                }
                return _result;
            }
        }, $completion);
    }
    
    /**
     * Blocking row count; COUNT(*) always yields one row, so the 0 fallback only applies if the
     * cursor has none.
     */
    @java.lang.Override()
    public int count() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM crash_reports", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
    
    /**
     * No type converters are needed because every column maps to a long, int or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
