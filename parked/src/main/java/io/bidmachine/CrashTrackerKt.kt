/*
 * Defines the on-disk crash format that saveCrashToFile writes and CrashTracker reads. Each crash
 * becomes one UTF-8 text file under filesDir/bidmachine/crashes named after the crash time. The
 * file holds key=value lines for session start, crash time, message and cause message. parseCrash
 * turns that text back into a map keyed by the same constants. Blank or missing messages are
 * replaced by the default constants before writing.
 */
@file:JvmName("CrashTrackerKt")

package io.bidmachine

import android.content.Context
import io.bidmachine.util.file.createFile
import io.bidmachine.util.file.createSubDir
import java.io.File

private const val CRASH_DIR_NAME = "bidmachine/crashes"

private const val CRASH_FILE_PARAMETER_DELIMITER = '='
internal const val CRASH_FILE_KEY_START_MS = "startMs"
internal const val CRASH_FILE_KEY_FINISH_MS = "finishMs"
internal const val CRASH_FILE_KEY_MESSAGE = "message"
internal const val CRASH_FILE_KEY_EXTENDED_MESSAGE = "extendedMessage"

internal const val CRASH_DEFAULT_MESSAGE = "Exception"
internal const val CRASH_DEFAULT_EXTENDED_MESSAGE = "Unknown"

internal fun Context.crashDir(): File = File(filesDir, CRASH_DIR_NAME)

/**
 * listFiles gives null when the directory is missing or unreadable, so callers then loop zero
 * times.
 */
internal fun Context.crashFiles(): Array<File> = crashDir().listFiles() ?: emptyArray()

// Parses "key=value" lines of a crash file; lines without a delimiter are skipped
internal fun String.parseCrash(): Map<String, String> =
    lineSequence()
        .mapNotNull { line ->
            val delimiterIndex = line.indexOf(CRASH_FILE_PARAMETER_DELIMITER)
            if (delimiterIndex < 0) {
                null
            } else {
                // The split is at the first '=', so values may contain '=': "message=a=b" gives
                // key "message" and value "a=b". For duplicate keys, toMap keeps the last one.
                line.substring(0, delimiterIndex) to line.substring(delimiterIndex + 1)
            }
        }.toMap()

/**
 * Produces the class name, followed by ": message" when the message is non-empty, for example
 * "java.lang.IllegalStateException: boom".
 */
private fun Throwable?.toErrorMessage(): String? {
    if (this == null) {
        return null
    }
    // A message getter that throws yields null here, and the caller then writes the default text.
    return runCatching {
        buildString {
            append(this@toErrorMessage.javaClass.name)
            if (!this@toErrorMessage.message.isNullOrEmpty()) {
                append(": ")
                append(this@toErrorMessage.message)
            }
        }
    }.getOrNull()
}

internal fun saveCrashToFile(
    throwable: Throwable,
    applicationContext: Context,
) {
    // Nothing is written if the crash directory cannot be created.
    val crashSubDir = applicationContext.filesDir.createSubDir(CRASH_DIR_NAME) ?: return
    val writer = StringBuilder()
    val sessionStartTime = SessionManager.get().sessionStartTime
    val now = System.currentTimeMillis()
    writer.appendLine("$CRASH_FILE_KEY_START_MS$CRASH_FILE_PARAMETER_DELIMITER$sessionStartTime")
    writer.appendLine("$CRASH_FILE_KEY_FINISH_MS$CRASH_FILE_PARAMETER_DELIMITER$now")
    writer.appendLine(
        "$CRASH_FILE_KEY_MESSAGE$CRASH_FILE_PARAMETER_DELIMITER${throwable.toErrorMessage()?.takeUnless { it.isBlank() } ?: CRASH_DEFAULT_MESSAGE}",
    )
    // The extended message comes from the throwable's direct cause only, not from deeper causes.
    writer.appendLine(
        "$CRASH_FILE_KEY_EXTENDED_MESSAGE$CRASH_FILE_PARAMETER_DELIMITER${throwable.cause?.toErrorMessage()?.takeUnless { it.isBlank() }
            ?: CRASH_DEFAULT_EXTENDED_MESSAGE}",
    )
    // The name reuses the finishMs value.
    crashSubDir.createFile("crash_$now.txt").outputStream().use { out ->
        out.write(writer.toString().toByteArray(Charsets.UTF_8))
    }
}
