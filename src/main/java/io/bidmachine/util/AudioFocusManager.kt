/*
 * Requests and abandons transient audio focus for media playback, using AudioFocusRequest on
 * Android O and later and the deprecated stream-based calls before that. Two flags cooperate:
 * isFocusRequested tracks whether focus is held or being requested, while isFocusDesired records
 * whether the caller still wants focus. As a result, pause drops focus but keeps the wish so
 * resume can request it again, whereas release clears both. Focus changes reported by the system
 * are ignored.
 */
package io.bidmachine.util

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import java.util.concurrent.atomic.AtomicBoolean

internal class AudioFocusManager(context: Context) {

    /**
     * Null when the service is unavailable; requests then return false and releasing does nothing.
     */
    private val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val isFocusRequested = AtomicBoolean(false)
    private val isFocusDesired = AtomicBoolean(false)
    private val internalFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener {
            // Do nothing.
        }
    /**
     * Lazy, and first touched only inside the SDK O branches, so the API 26 builder never runs on
     * older devices.
     */
    private val audioFocusRequest: AudioFocusRequest by lazy { createAudioFocusRequest() }

    @SuppressLint("NewApi")
    private fun createAudioFocusRequest(): AudioFocusRequest {
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            .setOnAudioFocusChangeListener(internalFocusChangeListener)
            .build()
    }

    private fun releaseFocus() {
        val audioManager = audioManager ?: return
        // compareAndSet lets only one caller abandon focus; a repeated release without a new
        // request returns early.
        if (!isFocusRequested.compareAndSet(true, false)) {
            return
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(internalFocusChangeListener)
            }
        }
    }

    private fun requestFocus(): Boolean {
        val audioManager = audioManager ?: return false
        // An existing request counts as success without calling the system again.
        if (!isFocusRequested.compareAndSet(false, true)) {
            return true
        }
        val focusRequest = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(audioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    internalFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }.getOrNull()
        // A thrown call yields null and counts as a denial; the flag is reset so a later call can
        // retry.
        val isFocusGranted = focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!isFocusGranted) {
            isFocusRequested.set(false)
        }
        return isFocusGranted
    }

    val isRequested: Boolean
        get() = isFocusRequested.get()

    fun pause() {
        releaseFocus()
    }

    fun release() {
        isFocusDesired.set(false)
        releaseFocus()
    }

    fun request(): Boolean {
        isFocusDesired.set(true)
        return requestFocus()
    }

    fun resume(): Boolean {
        // Re-requests only after request was called and release has not cleared that wish since.
        if (!isFocusDesired.get()) {
            return false
        }
        return requestFocus()
    }
}
