/*
 * Holds one expected mode command, sends it through AutonicaBluetoothProtocol, and confirms it
 * when an R_Mode packet arrives whose bytes after the first match the command's bytes after its
 * first. setExpectedMode arms the expectation, and onRModePacket either confirms it or resends the
 * command. A timeout task on a single background thread also resends, and once maxRetries repeats
 * are used up, failLocked sets ERROR. All mutable fields are guarded by lock, and every change is
 * published as a Status snapshot on status. Callbacks are cleared before they are invoked, so each
 * fires at most once, and they run while the lock is held.
 */
package com.example.autonica.protocol

import android.util.Log

import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.commands.CommandManager

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the expected mode and confirms it against incoming R_Mode packets,
 * repeating the mode command on mismatch or timeout.
 */
object ModeManager {
    /**
     * WAITING_CONFIRMATION is also kept when sending was deferred for lack of transport; in that
     * case no timeout is armed.
     */
    enum class State {
        IDLE,
        WAITING_CONFIRMATION,
        CONFIRMED,
        ERROR
    }

    /**
     * Immutable snapshot for observers: bytes are unsigned values 0..255, and actualBytes is empty
     * when there is no response to show.
     */
    data class Status(
        val state: State,
        val page: String?,
        val expectedBytes: List<Int>,
        val actualBytes: List<Int>,
        val retry: Int,
        val maxRetries: Int,
        val message: String
    )

    private const val TAG = "AUTONICA_MODE"
    private const val DEFAULT_TIMEOUT_MS = 300L
    private const val DEFAULT_RETRIES = 3

    private val _status = MutableStateFlow(
        Status(
            state = State.IDLE,
            page = null,
            expectedBytes = emptyList(),
            actualBytes = emptyList(),
            retry = 0,
            maxRetries = DEFAULT_RETRIES,
            message = ""
        )
    )
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Timeout callbacks run on this single thread and take lock before touching state.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val lock = Any()

    private var timeoutMs = DEFAULT_TIMEOUT_MS
    private var maxRetries = DEFAULT_RETRIES
    /**
     * Full command including the mode-set opcode; it is kept after confirmation or failure so
     * onTransportConnected can resend it.
     */
    private var expectedCommand = byteArrayOf()
    /**
     * Command minus its first byte, compared against R_Mode bytes after the request opcode.
     */
    private var expectedBytes = byteArrayOf()
    private var expectedPage: String? = null
    private var retryCount = 0
    private var state = State.IDLE
    private var timeoutTask: ScheduledFuture<*>? = null
    private var onConfirmed: (() -> Unit)? = null
    private var onFailed: (() -> Unit)? = null
    /**
     * Payload of the last R_Mode after its first byte; it is cleared on each successful send and
     * on connect, so an older reply cannot confirm a new send.
     */
    private var lastRModeBytes = byteArrayOf()

    fun configure(timeoutMs: Long, retries: Int) {
        synchronized(lock) {
            // The timeout is at least 1 ms, and retries of 0 make the first mismatch or timeout
            // fail at once.
            this.timeoutMs = timeoutMs.coerceAtLeast(1L)
            this.maxRetries = retries.coerceAtLeast(0)
            publishLocked(null, "ModeManager configured")
        }
    }

    /**
     * Registers the expected mode command and sends it, unless the last
     * received R_Mode already matches.
     */
    fun setExpectedMode(
        commandText: String,
        page: String? = null,
        onConfirmed: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ): Boolean {
        // A parse failure returns false and leaves the current expectation untouched.
        val parsed = ButtonCommandDispatcher.parse(commandText)
            ?: run {
                Log.e(TAG, "MODE COMMAND PARSE ERROR: $commandText")
                return false
            }
        return setExpectedMode(parsed.bytes, page, onConfirmed, onFailed)
    }

    /**
     * Example: if modeSet resolves to 0x20, the command 20 03 01 gives expectedBytes 03 01, and an
     * R_Mode packet XX 03 01 confirms it.
     */
    fun setExpectedMode(
        commandBytes: ByteArray,
        page: String? = null,
        onConfirmed: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ): Boolean = synchronized(lock) {
        val settings = ProtocolSettingsManager.settings.value
        val modeSet = settings.modeSet
        if (modeSet == null) {
            Log.e(TAG, "MODE SET COMMAND IS NOT CONFIGURED")
            return false
        }
        val modeSetValue = CommandManager.getCommand(modeSet) ?: run {
            Log.e(TAG, "COMMAND NOT FOUND: $modeSet")
            return false
        }

        if (commandBytes.size < 2) {
            Log.e(TAG, "MODE COMMAND TOO SHORT")
            return false
        }
        if ((commandBytes[0].toInt() and 0xFF) != modeSetValue) {
            Log.e(TAG, "MODE COMMAND MUST START WITH $modeSet")
            return false
        }

        // Replacing the expectation cancels any pending timeout, and the previous callbacks are
        // dropped without being called.
        cancelTimeoutLocked()
        expectedCommand = commandBytes.copyOf()
        expectedBytes = commandBytes.copyOfRange(1, commandBytes.size)
        expectedPage = page
        this.onConfirmed = onConfirmed
        this.onFailed = onFailed
        retryCount = 0
        state = State.WAITING_CONFIRMATION
        // Only a prefix is compared, so a longer stored R_Mode still matches; on a match nothing
        // is sent and true is returned.
        if (lastRModeBytes.size >= expectedBytes.size &&
            expectedBytes.indices.all { lastRModeBytes[it] == expectedBytes[it] }
        ) {
            state = State.CONFIRMED
            publishLocked(lastRModeBytes.copyOfRange(0, expectedBytes.size), "Mode already confirmed by last R_Mode")
            // Callbacks are cleared before invoking, so a re-entrant call from the callback (the
            // lock is reentrant) does not see them.
            val confirmed = this.onConfirmed
            this.onConfirmed = null
            this.onFailed = null
            confirmed?.invoke()
            return true
        }

        publishLocked(null, "Waiting for R_Mode")
        // Returns false when the transport is down; the state stays waiting and
        // onTransportConnected resends later.
        return sendExpectedCommandLocked(isRetry = false)
    }

    /**
     * lastRModeBytes is not cleared here, so a later setExpectedMode can still be confirmed
     * immediately from it.
     */
    fun clearExpectedMode() {
        synchronized(lock) {
            cancelTimeoutLocked()
            expectedCommand = byteArrayOf()
            expectedBytes = byteArrayOf()
            expectedPage = null
            retryCount = 0
            state = State.IDLE
            onConfirmed = null
            onFailed = null
            publishLocked(null, "")
        }
    }

    /**
     * Handles a packet starting with the mode request command. Packets whose
     * second byte is the mode confirm command are ignored.
     */
    fun onRModePacket(packet: ByteArray) {
        // Filtering by opcode happens outside the lock and reads only settings.
        if (packet.size < 2) return
        val settings = ProtocolSettingsManager.settings.value
        val modeRequest = settings.modeRequest ?: return
        val requestValue = CommandManager.getCommand(modeRequest) ?: return
        if ((packet[0].toInt() and 0xFF) != requestValue) return

        val modeConfirm = settings.modeConfirm
        val modeConfirmValue = modeConfirm?.let { CommandManager.getCommand(it) }
        // Confirm packets return before storage, so they never overwrite lastRModeBytes.
        if (modeConfirmValue != null && (packet[1].toInt() and 0xFF) == modeConfirmValue) return

        synchronized(lock) {
            // Stored even when nothing is expected, for the prefix check in setExpectedMode.
            lastRModeBytes = packet.copyOfRange(1, packet.size)
            if (expectedBytes.isEmpty()) return

            // Copies packet bytes 1..n into actual. With 2 expected bytes, a 3-byte packet fills
            // it, while a 2-byte packet sets hasEnoughBytes false; trailing extra bytes are
            // ignored.
            val actual = ByteArray(expectedBytes.size)
            var hasEnoughBytes = true
            for (i in actual.indices) {
                val packetIndex = i + 1
                if (packetIndex >= packet.size) {
                    hasEnoughBytes = false
                    break
                }
                actual[i] = packet[packetIndex]
            }

            if (hasEnoughBytes && actual.contentEquals(expectedBytes)) {
                cancelTimeoutLocked()
                retryCount = 0
                state = State.CONFIRMED
                publishLocked(actual, "Mode confirmed")
                val confirmed = onConfirmed
                onConfirmed = null
                onFailed = null
                confirmed?.invoke()
                return
            }

            Log.w(
                TAG,
                "MODE MISMATCH: page=${expectedPage ?: "-"} expected=${hexBytes(expectedBytes)} actual=${if (hasEnoughBytes) hexBytes(actual) else "SHORT"}"
            )
            // A mismatch resends immediately instead of waiting for the timeout.
            retryLocked(
                actualBytes = if (hasEnoughBytes) actual else null,
                reason = if (hasEnoughBytes) "R_Mode mismatch" else "R_Mode response too short"
            )
        }
    }

    /**
     * After a reconnect, the command is resent with a fresh retry count even if it was already
     * CONFIRMED or ERROR, since expectedCommand is kept. Returns false when nothing is pending.
     */
    fun onTransportConnected(): Boolean = synchronized(lock) {
        lastRModeBytes = byteArrayOf()
        if (expectedCommand.isEmpty() || expectedBytes.isEmpty()) return false

        cancelTimeoutLocked()
        retryCount = 0
        Log.i(
            TAG,
            "MODE TRANSPORT CONNECTED: page=${expectedPage ?: "-"} expected=${hexBytes(expectedBytes)}"
        )
        return sendExpectedCommandLocked(isRetry = false)
    }

    /**
     * Returns a copy so callers cannot alter the stored bytes, or null if none are stored.
     */
    fun getLastReceivedModeBytes(): ByteArray? = synchronized(lock) {
        lastRModeBytes.takeIf { it.isNotEmpty() }?.copyOf()
    }

    private fun sendExpectedCommandLocked(isRetry: Boolean): Boolean {
        if (expectedCommand.isEmpty() || expectedBytes.isEmpty()) return false
        // On a send failure, no retry is consumed and no timeout is armed.
        if (!AutonicaBluetoothProtocol.sendCommandPayload(expectedCommand)) {
            Log.w(
                TAG,
                "MODE TX DEFERRED: page=${expectedPage ?: "-"} reason=transport unavailable"
            )
            cancelTimeoutLocked()
            state = State.WAITING_CONFIRMATION
            publishLocked(null, "Mode command deferred until connection")
            return false
        }
        lastRModeBytes = byteArrayOf()
        state = State.WAITING_CONFIRMATION
        publishLocked(null, if (isRetry) "Mode command repeated" else "Mode command sent")
        startTimeoutLocked()
        return true
    }

    private fun retryLocked(actualBytes: ByteArray?, reason: String) {
        cancelTimeoutLocked()
        // retryCount counts repeats only. With maxRetries 3, there are up to 4 sends in total, and
        // the fourth mismatch or timeout fails.
        if (retryCount >= maxRetries) {
            failLocked(actualBytes, reason)
            return
        }
        retryCount += 1
        Log.w(
            TAG,
            "MODE REPEAT: page=${expectedPage ?: "-"} expected=${hexBytes(expectedBytes)} actual=${actualBytes?.let { hexBytes(it) } ?: "-"} reason=$reason"
        )
        sendExpectedCommandLocked(isRetry = true)
    }

    private fun startTimeoutLocked() {
        cancelTimeoutLocked()
        // The task rechecks state under the lock because a confirmation may win the race;
        // cancel(false) does not interrupt a task that has already started.
        timeoutTask = scheduler.schedule({
            synchronized(lock) {
                if (state != State.WAITING_CONFIRMATION || expectedBytes.isEmpty()) return@schedule
                retryLocked(null, "R_Mode timeout")
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun cancelTimeoutLocked() {
        timeoutTask?.cancel(false)
        timeoutTask = null
    }

    /**
     * The expectation is kept in ERROR, so onTransportConnected can try again.
     */
    private fun failLocked(actualBytes: ByteArray?, reason: String) {
        cancelTimeoutLocked()
        state = State.ERROR
        val message = "MODE ERROR: page=${expectedPage ?: "-"} expected=${hexBytes(expectedBytes)} actual=${actualBytes?.let { hexBytes(it) } ?: "-"} retries=$retryCount/$maxRetries reason=$reason"
        Log.e(TAG, message)
        publishLocked(actualBytes, message)
        val failed = onFailed
        onConfirmed = null
        onFailed = null
        failed?.invoke()
    }

    /**
     * Must be called with lock held, since it reads the shared fields.
     */
    private fun publishLocked(actualBytes: ByteArray?, message: String) {
        _status.value = Status(
            state = state,
            page = expectedPage,
            expectedBytes = expectedBytes.map { (it.toInt() and 0xFF) },
            actualBytes = actualBytes?.map { (it.toInt() and 0xFF) } ?: emptyList(),
            retry = retryCount,
            maxRetries = maxRetries,
            message = message
        )
    }

    /**
     * Example: bytes 0x0A, 0xFF give "0A FF"; an empty array gives "-".
     */
    private fun hexBytes(bytes: ByteArray): String {
        if (bytes.isEmpty()) return "-"
        return bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
    }
}
