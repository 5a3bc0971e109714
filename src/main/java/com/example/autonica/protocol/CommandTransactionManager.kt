/*
 * Sends short commands one at a time and waits for a matching confirmation packet. Each timeout
 * resends the command until it is confirmed or the retry limit is reached, and then the confirmed
 * or failed callback is called. One lock guards all mutable state and is shared by send, onPacket
 * and the timeout task on the single scheduler thread. Sending a new command drops the previous
 * one without calling its callbacks.
 */
package com.example.autonica.protocol

import android.util.Log
import com.example.autonica.commands.CommandManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Confirmed-write layer.
 * One command can be in flight at a time; it is resent on timeout until it is confirmed or the
 * retries run out.
 */
object CommandTransactionManager {
    private const val TAG = "AUTONICA_COMMAND"

    private var timeoutMs = 300L
    private var maxRetries = 3

    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val lock = Any()

    private var pending = byteArrayOf()
    private var retryCount = 0
    private var timeoutTask: ScheduledFuture<*>? = null
    private var onConfirmed: (() -> Unit)? = null
    private var onFailed: (() -> Unit)? = null

    fun configure(timeoutMs: Long, retries: Int) {
        synchronized(lock) {
            // The floors keep the delay positive and the retry count non-negative; with 0 retries,
            // a command fails after its first timeout.
            this.timeoutMs = timeoutMs.coerceAtLeast(1)
            maxRetries = retries.coerceAtLeast(0)
        }
    }

    fun send(
        commandBytes: ByteArray,
        confirmed: (() -> Unit)? = null,
        failed: (() -> Unit)? = null
    ): Boolean = synchronized(lock) {
        // Commands that are empty or longer than six bytes are refused and leave any pending
        // command untouched.
        if (commandBytes.isEmpty() || commandBytes.size > 6) return false
        cancelLocked()
        pending = commandBytes.copyOf()
        retryCount = 0
        onConfirmed = confirmed
        onFailed = failed
        sendPendingLocked(false)
    }

    fun onPacket(packet: ByteArray) {
        if (packet.size < 4) return
        val confirm = ProtocolSettingsManager.settings.value.updateConfirm ?: return
        val command = CommandManager.getCommand(confirm) ?: return
        // The confirmation code is looked up through CommandManager from the protocol settings;
        // packets with any other first byte are ignored.
        if ((packet[0].toInt() and 0xFF) != command) return

        synchronized(lock) {
            if (pending.isEmpty()) return
            // The confirmation echoes the first bytes of the pending command after its code.
            val echoLength = minOf(3, pending.size)
            if (packet.size < echoLength + 1) return
            for (i in 0 until echoLength) {
                if (packet[i + 1] != pending[i]) return
            }

            timeoutTask?.cancel(false)
            timeoutTask = null
            val callback = onConfirmed
            // The state is cleared before the callback runs, so the callback can start a new send.
            clearLocked()
            callback?.invoke()
        }
    }

    private fun sendPendingLocked(isRetry: Boolean): Boolean {
        val sent = AutonicaBluetoothProtocol.sendCommandPayload(pending)
        if (sent) {
            Log.i(TAG, if (isRetry) "COMMAND RETRY $retryCount/$maxRetries" else "COMMAND SENT")
        }
        // The timeout is armed even when the send fails, so an unsent command is retried just like
        // an unanswered one.
        startTimeoutLocked()
        return sent
    }

    private fun startTimeoutLocked() {
        timeoutTask?.cancel(false)
        timeoutTask = scheduler.schedule({
            synchronized(lock) {
                // A confirmation or cancel may already have cleared the command before this task
                // took the lock.
                if (pending.isEmpty()) return@schedule
                if (retryCount >= maxRetries) {
                    val command = pending.copyOf()
                    val callback = onFailed
                    Log.e(
                        TAG,
                        "COMMAND ERROR: no confirmation command=${hex(command)} retries=$retryCount/$maxRetries"
                    )
                    clearLocked()
                    callback?.invoke()
                } else {
                    retryCount++
                    sendPendingLocked(true)
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun cancel() {
        synchronized(lock) { cancelLocked() }
    }

    private fun cancelLocked() {
        timeoutTask?.cancel(false)
        timeoutTask = null
        clearLocked()
    }

    private fun clearLocked() {
        pending = byteArrayOf()
        retryCount = 0
        onConfirmed = null
        onFailed = null
    }

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString(" ") { byte -> "%02X".format(byte.toInt() and 0xFF) }
}
