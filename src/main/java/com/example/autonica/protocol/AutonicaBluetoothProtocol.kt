/*
 * Implements the tablet side of a framed protocol over a Bluetooth Classic link. Outgoing commands
 * are padded to eight bytes, given a CRC-16 and prefixed with a fixed eight-byte sync. Incoming
 * bytes are buffered in a FIFO, realigned on that sync and split into fixed 16-byte command
 * packets or array packets with a header and a CRC-checked body. Command packets go to the
 * transaction, mode, firmware, button, slider and command handlers, while array packets go to
 * oscilloscope, flash, device UID or pair-info handling. start() polls the mode every 500 ms, and
 * each mode reply may start a pending UID read that is retried under timeouts until it succeeds or
 * reports failure. A WORKING UID that matches the registered one then triggers a pair-info read
 * whose tablet id is compared with the local identity.
 */
package com.example.autonica.protocol

import android.util.Log
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.commands.BluetoothCommandTransport
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.commands.CommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.commands.SliderCommandDispatcher
import com.example.autonica.registration.RegisteredPairStore
import com.example.autonica.registration.TabletIdentity
import com.example.autonica.ui.WarningWindowManager
import com.example.autonica.update.FirmwareUpdateManager
import com.example.autonica.update.UpdateManager
import com.example.autonica.update.UpdateStateStore
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * All protocol state lives in this singleton, so every connection reuses the same FIFO, scheduler
 * and UID/pair-info bookkeeping. start() and stop() reset that state between connections.
 */
object AutonicaBluetoothProtocol {
    private const val TAG = "AUTONICA_BT"
    private const val FLASH_RAW_TAG = "AUTONICA_FLASH_RAW"
    private const val FLASH_PARSE_TAG = "AUTONICA_FLASH_PARSE"
    private const val FLASH_PACKET_TAG = "AUTONICA_FLASH_PACKET"
    private const val UID_TAG = "AUTONICA_UID"
    /**
     * Sets the mode-request rate. Mode replies are what trigger pending UID attempts, so this
     * period also bounds how soon a queued UID read can start.
     */
    private const val REQUEST_PERIOD_MS = 500L

    /**
     * Holds a snapshot of the UID settings with the command names already resolved to codes. It is
     * rebuilt from the settings on every use, so a settings change applies to the next attempt or
     * failure.
     */
    private data class UidProtocolConfig(
        val requestName: String,
        val requestCode: Int,
        val blockedModeName: String,
        val blockedModeCode: Int,
        val timeoutMs: Long,
        val attempts: Int,
        val failureWarning: String
    )

    /**
     * rawBytes is the 24-byte response body and words holds its six little-endian 32-bit values as
     * non-negative Longs. deviceType is the sixth word narrowed to Int.
     */
    data class DeviceUidInfo(
        val rawBytes: ByteArray,
        val words: List<Long>,
        val deviceType: Int
    )
    /**
     * Pair-info reads reuse the UID timeout, retry count and failure warning settings. Only the
     * request and response commands are separate.
     */
    private data class PairInfoProtocolConfig(
        val requestName: String,
        val requestCode: Int,
        val timeoutMs: Long,
        val attempts: Int,
        val failureWarning: String
    )
    /**
     * attempt counts the requests sent in this read. generation is bumped on every send and every
     * failure, so a timeout task armed for an older send can tell it is stale. inFlight is true
     * from the send until the reply or the failure.
     */
    private data class ActivePairInfoRead(
        val expectedAddress: String,
        var attempt: Int = 0,
        var generation: Long = 0L,
        var inFlight: Boolean = false
    )
    /**
     * tabletId is the first eight body bytes and licenseEnd is the big-endian unsigned 32-bit
     * value that follows them.
     */
    data class PairInfo(val tabletId: ByteArray, val licenseEnd: Long)
    /**
     * WORKING cycles are created internally from WorkingDeviceSelectionState and report a final
     * failure by opening a warning window. SEARCH and REGISTRATION cycles come only from
     * requestUid and report through their completion callback.
     */
    enum class UidRequestContext {
        WORKING,
        SEARCH,
        REGISTRATION
    }
    /**
     * At most one cycle is active at a time. WORKING cycles have a null expectedAddress, because
     * the device is matched by name prefix, and a null completion. Other contexts carry the
     * address they were created for and the caller's callback.
     */
    private data class ActiveUidCycle(
        val id: Long,
        val context: UidRequestContext,
        val expectedAddress: String?,
        val completion: ((UidRequestOutcome) -> Unit)?,
        var inFlight: Boolean = false
    )
    /**
     * Snapshot taken under uidAttemptLock, so that the stored UID and the callback can be handled
     * after the lock is released.
     */
    private data class CompletedUidCycle(
        val context: UidRequestContext,
        val address: String,
        val completion: ((UidRequestOutcome) -> Unit)?
    )
    sealed interface UidRequestOutcome {
        data class Success(val result: UidResult) : UidRequestOutcome
        data class Failure(
            val context: UidRequestContext,
            val address: String?,
            val reason: String
        ) : UidRequestOutcome
    }
    data class UidResult(
        val context: UidRequestContext,
        val address: String,
        val uid: DeviceUidInfo
    )

    /**
     * Every frame, sent or received, starts with these eight bytes. The receiver requires an exact
     * match and also a zero CRC residue over them.
     */
    private val sync = byteArrayOf(
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte(),
        0x01.toByte(),
        0x94.toByte()
    )

    /**
     * A single thread runs mode polling, UID and pair-info timeouts, and deferred attempt starts
     * one after another. Received bytes and public calls can arrive on other threads, so the
     * mutable state below is guarded by two locks.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    /**
     * start() reads this to avoid scheduling a second polling task while one is still running.
     */
    @Volatile
    private var requestTask: ScheduledFuture<*>? = null

    /**
     * When false, the periodic task keeps running but sends nothing.
     */
    @Volatile
    private var modePollingEnabled = true

    fun hasUid(): Boolean = currentUidInfo != null
    /**
     * Returns a copy of the array and the word list, so callers cannot change the stored UID.
     */
    val uidInfo: DeviceUidInfo?
        get() = currentUidInfo?.let {
            it.copy(
                rawBytes = it.rawBytes.copyOf(),
                words = it.words.toList()
            )
        }
    val pairInfo: PairInfo?
        get() = currentPairInfo?.let { it.copy(tabletId = it.tabletId.copyOf()) }

    @Volatile
    private var currentUidInfo: DeviceUidInfo? = null

    @Volatile
    private var currentPairInfo: PairInfo? = null
    /**
     * True while a UID response header has been accepted but its body has not fully arrived. A UID
     * failure in that state empties the whole FIFO, so the partial body is not parsed as new
     * frames later.
     */
    @Volatile
    private var uidIncompleteArrPack = false
    @Volatile
    private var pairInfoIncompleteArrPack = false
    /**
     * Latch that limits the app-version request to once per continuous run of stop-mode replies.
     * handlePacket clears it when any other mode status arrives.
     */
    @Volatile
    private var appVersionRequested = false

    /**
     * Number of the attempt most recently started in the current cycle, or 0 when none has
     * started. This field and the fields after it up to activeUidCycle are read and written only
     * under uidAttemptLock.
     */
    private var uidAttempt = 0
    /**
     * True while startNextUidAttempt is sending with the lock released. It stops a second start
     * from overlapping.
     */
    private var uidAttemptStarting = false
    private var uidCycleId = 0L
    /**
     * Bumped on every start, completion, failure and reset. Each timeout task captures the value
     * it was armed with and does nothing once the two differ.
     */
    private var uidAttemptGeneration = 0L
    /**
     * Set when the last allowed attempt has failed. It blocks further attempts until a reset, or
     * until retryUidAfterFailure for WORKING cycles.
     */
    private var uidFinalFailure = false
    private var uidTimeoutTask: ScheduledFuture<*>? = null
    private var activeUidCycle: ActiveUidCycle? = null
    private var activePairInfoRead: ActivePairInfoRead? = null
    private var pairInfoTimeoutTask: ScheduledFuture<*>? = null
    /**
     * Set when the last pair-info attempt has failed. While it is set, retryUidAfterFailure treats
     * the failure as a pair-info failure first.
     */
    private var pairInfoFinalFailure = false
    /**
     * Guards the UID cycle fields. pairInfoLock guards the pair-info fields separately, and the
     * code never holds both locks at once.
     */
    private val uidAttemptLock = Any()
    private val pairInfoLock = Any()

    /**
     * A 4096-byte receive buffer. When add reports that a chunk does not fit, onBytesReceived
     * empties the buffer instead of parsing it.
     */
    private val receiveFifo = ByteFifo(4096)

    /**
     * Starts a SEARCH or REGISTRATION UID read bound to the currently connected address. It
     * returns false and starts nothing in these cases: the context is WORKING, the link is not
     * connected, the address is blank, or another cycle, attempt or working request is pending. On
     * true, onComplete later gets exactly one Success or Failure, unless a later explicit working
     * selection supersedes the cycle and reports Failure itself.
     */
    fun requestUid(
        context: UidRequestContext,
        onComplete: (UidRequestOutcome) -> Unit
    ): Boolean {
        if (context == UidRequestContext.WORKING) return false
        // The address is trimmed and upper-cased with Locale.ROOT so that it equals the address
        // read the same way when the response arrives. A blank result makes the call return false.
        val address = (if (BluetoothClassicManager.state ==
            BluetoothClassicManager.State.CONNECTED
        ) {
            BluetoothClassicManager.getCurrentAddress()
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?.takeIf { it.isNotEmpty() }
        } else null) ?: return false

        synchronized(uidAttemptLock) {
            // A pending working request blocks SEARCH but not REGISTRATION. A working request
            // already in flight blocks every context.
            val pendingWorkingRequest =
                context != UidRequestContext.REGISTRATION &&
                    WorkingDeviceSelectionState.hasPendingUidRequest()
            if (activeUidCycle != null ||
                uidAttemptStarting ||
                uidAttempt > 0 ||
                pendingWorkingRequest ||
                WorkingDeviceSelectionState.hasUidRequestInFlight()
            ) {
                return false
            }
            // Resets the counters and bumps the generation, so any timeout left from an earlier
            // cycle can no longer fire against this one.
            resetUidAttemptCycleLocked()
            activeUidCycle = ActiveUidCycle(
                id = ++uidCycleId,
                context = context,
                expectedAddress = address,
                completion = onComplete
            )
        }
        Log.i(UID_TAG, "UID ${context.name} cycle created for MAC=$address")
        // The send itself happens on the scheduler thread and only if the last known mode is not
        // the blocked mode. Otherwise the cycle waits for a later mode reply to handlePacket.
        scheduler.execute { startPendingUidIfCurrentModeAllows() }
        return true
    }

    /**
     * Does nothing while a polling task is still running, so repeated calls on the same connection
     * keep the UID and the buffers.
     */
    fun start() {
        val current = requestTask
        if (current != null && !current.isCancelled && !current.isDone) return

        // Drops bytes, oscilloscope data and the UID left from the previous connection before the
        // first new frame is parsed.
        clearReceiveBuffer()
        OscilloscopeDataManager.clear()
        appVersionRequested = false
        clearUid("new Bluetooth connection")

        // Both dispatchers send through the same 16-byte framing, which rejects payloads longer
        // than six bytes.
        ButtonCommandDispatcher.setSender { action ->
            sendButtonCommand(action.bytes)
        }
        SliderCommandDispatcher.setSender { command ->
            sendButtonCommand(command)
        }
        CommandDispatcher.setTransport(BluetoothCommandTransport)

        // The initial delay of zero sends the first mode request at once. Polling is skipped on
        // ticks where it is disabled or the link is not connected.
        requestTask = scheduler.scheduleAtFixedRate(
            {
                if (modePollingEnabled &&
                    BluetoothClassicManager.state ==
                    BluetoothClassicManager.State.CONNECTED
                ) {
                    sendRequestMode()
                }
            },
            0L,
            REQUEST_PERIOD_MS,
            TimeUnit.MILLISECONDS
        )

        Log.i(TAG, "Protocol started: R_Mode period=${REQUEST_PERIOD_MS}ms")
    }

    /**
     * cancel(false) lets a tick already in progress finish. The senders are detached first, then
     * the UID cycle is dropped, which reports Failure to SEARCH and REGISTRATION callers. The
     * pair-info read is then reset, which releases the working gate if a read was active, and the
     * buffers are cleared last.
     */
    fun stop() {
        requestTask?.cancel(false)
        requestTask = null

        ButtonCommandDispatcher.setSender(null)
        SliderCommandDispatcher.setSender(null)
        resetUidAttemptsOnDisconnect()
        resetPairInfoRead(destroySession = true)
        clearReceiveBuffer()
        OscilloscopeDataManager.clear()
        clearUid("Bluetooth disconnect")

        Log.i(TAG, "Protocol stopped")
    }

    fun sendCommandPayload(commandBytes: ByteArray): Boolean {
        return sendButtonCommand(commandBytes)
    }

    /**
     * Sends bytes with no sync or CRC framing. An empty array counts as sent without touching the
     * link.
     */
    fun sendRaw(data: ByteArray): Boolean {
        if (data.isEmpty()) return true
        if (BluetoothClassicManager.state !=
            BluetoothClassicManager.State.CONNECTED
        ) return false
        return BluetoothClassicManager.send(data)
    }

    /**
     * Sends a framed 16-byte header followed by an unframed data block, using one sendSequence
     * call. The command is limited to six bytes because bytes 6 and 7 of the packet hold its CRC.
     */
    fun sendCommandPayloadWithRaw(
        commandBytes: ByteArray,
        data: ByteArray
    ): Boolean {
        if (commandBytes.isEmpty() || commandBytes.size > 6) return false
        if (BluetoothClassicManager.state !=
            BluetoothClassicManager.State.CONNECTED
        ) return false

        // Unused bytes stay zero. For a one-byte command 0x10 the packet is 10 00 00 00 00 00
        // followed by the CRC, low byte first.
        val sendPacket = ByteArray(8)
        commandBytes.copyInto(sendPacket)
        addPacketCrc(sendPacket)
        val header = ByteArray(16)
        sync.copyInto(header)
        sendPacket.copyInto(header, 8)

        val success = BluetoothClassicManager.sendSequence(listOf(header, data))
        if (success) {
            Log.i(TAG, "BUTTON TX: ${sendPacket.hex()}")
        }
        return success
    }

    /**
     * Builds the same eight-byte array header that the parser expects. The layout is command,
     * packet 0, color 0, body CRC low then high, and length, with sendCommandPayloadWithRaw then
     * adding the header CRC. The length fits in one byte, so bodies of 1 to 256 bytes are accepted
     * and 256 is encoded as 0. For example, a 10-byte body gives length byte 0x0A.
     */
    fun sendArrayPayload(command: Int, data: ByteArray): Boolean {
        if (data.isEmpty() || data.size > 256) return false
        val crc = calculateCrc16(data)
        val header = byteArrayOf(
            command.toByte(),
            0,
            0,
            (crc and 0xFF).toByte(),
            ((crc shr 8) and 0xFF).toByte(),
            if (data.size == 256) 0 else data.size.toByte()
        )
        return sendCommandPayloadWithRaw(header, data)
    }

    fun setModePollingEnabled(enabled: Boolean) {
        modePollingEnabled = enabled
    }

    fun calculateCrc16(data: ByteArray): Int = calculateCrc(data)

    /**
     * Shared by the button and slider dispatchers and by every single-command request in this
     * object. It returns false without sending when the length is not 1 to 6 or the link is not
     * connected.
     */
    private fun sendButtonCommand(commandBytes: ByteArray): Boolean {
        if (commandBytes.isEmpty() || commandBytes.size > 6) {
            Log.e(TAG, "BUTTON TX INVALID LENGTH: ${commandBytes.size}")
            return false
        }
        if (BluetoothClassicManager.state !=
            BluetoothClassicManager.State.CONNECTED
        ) {
            return false
        }

        val sendPacket = ByteArray(8)
        commandBytes.copyInto(sendPacket)
        // The header CRC covers bytes 0 to 5. It is stored little-endian, so the receiver's CRC
        // over all eight bytes comes out zero.
        addPacketCrc(sendPacket)
        val packet = ByteArray(16)
        sync.copyInto(packet)
        sendPacket.copyInto(packet, 8)

        val success = BluetoothClassicManager.send(packet)
        if (success) {
            Log.i(TAG, "BUTTON TX: ${sendPacket.hex()}")
        }
        return success
    }

    /**
     * Unlike sendButtonCommand, this does not check the connection state; the polling task checks
     * it before calling. It returns false when no mode request command is configured or the name
     * does not resolve.
     */
    fun sendRequestMode(): Boolean {
        val modeName =
            ProtocolSettingsManager.settings.value.modeRequest
                ?: return false
        val command = CommandManager.getCommand(modeName)
            ?: return false

        val sendPacket = ByteArray(8)
        // Only the low eight bits of the resolved code are sent, and bytes 1 to 5 stay zero.
        sendPacket[0] = command.toByte()
        addPacketCrc(sendPacket)

        val packet = ByteArray(16)
        sync.copyInto(packet)
        sendPacket.copyInto(packet, 8)

        return BluetoothClassicManager.send(packet)
    }

    /**
     * Appends a chunk and parses every complete frame in the buffer. On overflow the FIFO is
     * emptied and the running UID attempt is failed, because part of its response may be among the
     * dropped bytes.
     */
    fun onBytesReceived(data: ByteArray) {
        if (data.isEmpty()) return
        Log.i(FLASH_RAW_TAG, "len=${data.size} data=${data.hex()}")

        if (!receiveFifo.add(data)) {
            Log.e(TAG, "RX FIFO OVERFLOW: buffer cleared, waiting for new sync")
            receiveFifo.clear()
            failUidAttemptImmediately("receive FIFO overflow")
            return
        }

        parseReceiveFifo()
    }

    /**
     * Consumes frames from the head of the FIFO until it needs more bytes. Every branch that loops
     * again has first discarded at least one byte, so the loop always ends.
     */
    private fun parseReceiveFifo() {
        while (true) {
            val syncIndex = findExactSync()
            // With no full sync in the buffer, only a tail that could still grow into a sync is
            // kept.
            if (syncIndex < 0) {
                trimBeforePossibleSync()
                return
            }
            if (receiveFifo.size() < syncIndex + 8) {
                if (syncIndex > 0) {
                    Log.i(
                        FLASH_PARSE_TAG,
                        "resync: discarded=$syncIndex bytes before partial sync"
                    )
                    receiveFifo.discardFront(syncIndex)
                }
                return
            }
            // Bytes before the sync cannot belong to any frame and are discarded.
            if (syncIndex > 0) {
                Log.i(
                    FLASH_PARSE_TAG,
                    "resync: discarded=$syncIndex bytes before valid sync"
                )
                receiveFifo.discardFront(syncIndex)
            }
            val syncPrefix = peekBytes(0, 8) ?: return
            // A prefix that fails the CRC is skipped by one byte, so the search continues inside
            // it.
            if (calculateCrc(syncPrefix) != 0) {
                Log.w(TAG, "RX SYNC CRC ERROR: ${syncPrefix.hex()}")
                receiveFifo.discardFront(1)
                continue
            }
            // All 16 bytes are needed before the frame can be classified.
            if (receiveFifo.size() < 16) return

            val commandHeader = peekBytes(8, 8) ?: return
            val commandCode = commandHeader[0].toInt() and 0xFF
            val isOscilloscopePacket = isOscilloscopeCommand(commandCode)
            val isUidResponse = isUidCommand(commandCode)
            val isPairInfoResponse = isPairInfoCommand(commandCode)
            // Any of these four kinds is parsed as an array packet with a body. Every other code
            // is treated as a plain 16-byte command packet.
            val isFlashDataPacket = FlashManager.isFlashDataCommand(commandCode)

            // Array packets: 8-byte header (command, packet, color, CRC16, length) followed by the body.
            val packetBytes = if (
                isOscilloscopePacket ||
                isUidResponse ||
                isPairInfoResponse ||
                isFlashDataPacket
            ) {
                // A bad header drops only one byte, so a sync inside it is still found. UID and
                // pair-info reads count this as a failed attempt, while flash and oscilloscope
                // frames are only logged.
                if (calculateCrc(commandHeader) != 0) {
                    val warningTag = when {
                        isUidResponse || isPairInfoResponse -> UID_TAG
                        else -> TAG
                    }
                    val warningText = when {
                        isUidResponse -> "UID response header CRC error"
                        isPairInfoResponse -> "Pair info response header CRC error"
                        isFlashDataPacket -> "RX FLASH HEADER CRC ERROR"
                        else -> "RX OSC HEADER CRC ERROR"
                    }
                    Log.w(warningTag, "$warningText: ${commandHeader.hex()}")
                    receiveFifo.discardFront(1)
                    when {
                        isUidResponse -> failUidAttemptImmediately(
                            "UID response header CRC error"
                        )
                        isPairInfoResponse -> failPairInfoAttemptImmediately(
                            "Pair info response header CRC error"
                        )
                    }
                    continue
                }

                val packetNumber = commandHeader[1].toInt() and 0xFF
                val color = commandHeader[2].toInt() and 0xFF
                val expectedCrc =
                    (commandHeader[3].toInt() and 0xFF) or
                        ((commandHeader[4].toInt() and 0xFF) shl 8)
                // The length byte 0x18 means 24 bytes and 0x00 means 256.
                val numberOfBytes =
                    (commandHeader[5].toInt() and 0xFF).let {
                        if (it == 0) 256 else it
                    }

                // UID responses must be packet 0 with 24 bytes and pair-info responses packet 0
                // with 12 bytes. On a mismatch only the 16-byte frame is dropped, and the body
                // bytes that follow are then scanned for a sync like any other data.
                val invalidResponseHeader = when {
                    isUidResponse ->
                        packetNumber != 0 || numberOfBytes != 24
                    isPairInfoResponse ->
                        packetNumber != 0 || numberOfBytes != 12
                    else -> false
                }
                if (invalidResponseHeader) {
                    val responseName = if (isUidResponse) "UID" else "Pair info"
                    Log.w(
                        UID_TAG,
                        "$responseName response invalid header: " +
                            "npack=$packetNumber nosc=$color qbytes=$numberOfBytes"
                    )
                    receiveFifo.discardFront(16)
                    when {
                        isUidResponse -> failUidAttemptImmediately(
                            "UID response header is invalid"
                        )
                        isPairInfoResponse -> failPairInfoAttemptImmediately(
                            "Pair info response header is invalid"
                        )
                    }
                    continue
                }
                // For a UID response this is 16 + 24 = 40 bytes. The parser returns and waits
                // until all of them are buffered.
                val requiredBytes = 16 + numberOfBytes
                if (receiveFifo.size() < requiredBytes) {
                    when {
                        // Marks a partial body so that a failure arriving before the rest empties
                        // the FIFO.
                        isUidResponse -> uidIncompleteArrPack = true
                        isPairInfoResponse -> pairInfoIncompleteArrPack = true
                    }
                    return
                }
                when {
                    isUidResponse -> uidIncompleteArrPack = false
                    isPairInfoResponse -> pairInfoIncompleteArrPack = false
                }
                if (isUidResponse || isPairInfoResponse) {
                    Log.i(
                        UID_TAG,
                        "${if (isUidResponse) "UID" else "Pair info"} response header received: " +
                            "npack=$packetNumber nosc=$color qbytes=$numberOfBytes"
                    )
                }

                // The sync and the header are consumed before the body is read. A body CRC error
                // therefore skips the whole frame, and parsing resumes right after it.
                receiveFifo.discardFront(8)
                receiveFifo.discardFront(8)
                val body = receiveFifo.read(numberOfBytes) ?: return
                val actualCrc = calculateCrc(body)
                // A body CRC error is routed by packet kind: flash reports an RX failure,
                // oscilloscope drops the partial assembly for that command and color, and UID or
                // pair info fails the attempt.
                if (actualCrc != expectedCrc) {
                    if (!isUidResponse && !isPairInfoResponse) {
                        if (isFlashDataPacket) {
                            Log.w(
                                TAG,
                                "RX FLASH DATA CRC ERROR: cmd=${commandCode.hexByte()} " +
                                    "expected=${expectedCrc.hexWord()} " +
                                    "actual=${actualCrc.hexWord()}"
                            )
                            FlashManager.onRxFailure(
                                "body CRC error: " +
                                    "command=${commandCode.hexByte()} " +
                                    "expected=${expectedCrc.hexWord()} " +
                                    "actual=${actualCrc.hexWord()}"
                            )
                            continue
                        }
                        Log.w(
                            TAG,
                            "RX OSC DATA CRC ERROR: cmd=${commandCode.hexByte()} " +
                                "color=$color " +
                                "expected=${expectedCrc.hexWord()} " +
                                "actual=${actualCrc.hexWord()}"
                        )
                        OscilloscopeDataManager.dropAssembly(commandCode, color)
                        continue
                    }
                    val responseName = if (isUidResponse) "UID" else "Pair info"
                    Log.w(
                        UID_TAG,
                        "$responseName response data CRC error: " +
                            "bytes=${body.size} payload=${body.hex()} " +
                            "expected=${expectedCrc.hexWord()} " +
                            "actual=${actualCrc.hexWord()}"
                    )
                    when {
                        isUidResponse -> failUidAttemptImmediately(
                            "UID response payload CRC error"
                        )
                        isPairInfoResponse -> failPairInfoAttemptImmediately(
                            "Pair info response payload CRC error"
                        )
                    }
                    continue
                }
                if (isFlashDataPacket) {
                    FlashManager.onFlashData(commandCode, body)
                    continue
                }
                if (!isUidResponse && !isPairInfoResponse) {
                    // Only color values 0 to 7 are passed on to the oscilloscope assembly.
                    if (color < 0 || color >= 8) {
                        Log.w(TAG, "RX OSC HEADER INVALID: cmd=${commandCode.hexByte()} packet=$packetNumber color=$color")
                        continue
                    }
                    OscilloscopeDataManager.receivePacket(commandCode, packetNumber, color, body)
                    continue
                }
                val responseName = if (isUidResponse) "UID" else "Pair info"
                Log.i(
                    UID_TAG,
                    "$responseName response data received: " +
                        "bytes=${body.size}, CRC=${actualCrc.hexWord()} OK"
                )
                if (isUidResponse) {
                    receiveUid(
                        packetNumber,
                        color,
                        numberOfBytes,
                        body
                    )
                } else {
                    receivePairInfo(
                        packetNumber,
                        color,
                        numberOfBytes,
                        body
                    )
                }
                continue
            } else {
                receiveFifo.discardFront(8)
                receiveFifo.read(8) ?: return
            }
            // The CRC over all eight bytes, command plus its trailing CRC, is zero only when the
            // packet arrived intact.
            val crcOk = calculateCrc(packetBytes) == 0
            Log.i(
                FLASH_PACKET_TAG,
                "data=${packetBytes.hex()} " +
                    "cmd=0x%02X crc=%s".format(
                        packetBytes[0].toInt() and 0xFF,
                        if (crcOk) "OK" else "FAIL"
                    )
            )
            if (!crcOk) {
                Log.w(TAG, "RX PACKET CRC ERROR: ${packetBytes.hex()}")
                continue
            }

            val packetCommand = packetBytes[0].toInt() and 0xFF
            // Voltage-polling and mode replies arrive on every poll, so they are kept out of the
            // info log.
            val voltagePollingCode = CommandManager.getCommand("Volt_Bp")
            val modeRequestCommand =
                ProtocolSettingsManager.settings.value.modeRequest
            val modeRequestCode =
                modeRequestCommand?.let(CommandManager::getCommand)
            // Periodically polled responses are not logged.
            val repetitiveCommand =
                packetCommand == voltagePollingCode ||
                    packetCommand == modeRequestCode
            if (!repetitiveCommand) {
                Log.i(TAG, "RX PACKET OK: ${packetBytes.hex()}")
            }
            // The dispatchers get bytes 0 to 5, which are the command, value and attribute without
            // the CRC.
            val buttonStatus = packetBytes.copyOfRange(0, 6)
            if (FlashManager.isFlashStateCommand(packetCommand)) {
                FlashManager.onFlashState(packetBytes[1].toInt() and 0xFF)
            }
            // Every valid packet is offered to each of these handlers in this order, whatever its
            // command.
            CommandTransactionManager.onPacket(packetBytes)
            ModeManager.onRModePacket(packetBytes)
            FirmwareUpdateManager.onPacket(packetBytes)
            ButtonCommandDispatcher.receive(buttonStatus)
            SliderCommandDispatcher.receive(buttonStatus)

            // Bytes 1 to 4 form a little-endian IEEE float. For example, 00 00 80 3F gives bits
            // 0x3F800000, which is 1.0.
            val bits =
                ((packetBytes[1].toInt() and 0xFF)) or
                    ((packetBytes[2].toInt() and 0xFF) shl 8) or
                    ((packetBytes[3].toInt() and 0xFF) shl 16) or
                    ((packetBytes[4].toInt() and 0xFF) shl 24)
            val value = Float.fromBits(bits)
            val attribute = packetBytes[5].toInt() and 0xFF
            if (!repetitiveCommand) {
                Log.i(TAG, "RX DATA: command=${packetCommand.hexByte()} value=$value attribute=${attribute.hexByte()}")
            }
            CommandDispatcher.receive(packetCommand, value, attribute)
            val appVersionCommand =
                ProtocolSettingsManager.settings.value.appVersionCommand
            val appVersionCode =
                appVersionCommand?.let(CommandManager::getCommand)
            // Bytes 1 to 3 become a dotted version, so 02 05 01 is stored as "2.5.1". It is stored
            // only when UpdateManager reports a connected device type.
            if (appVersionCode != null && packetCommand == appVersionCode) {
                UpdateManager.getConnectedFirmwareDeviceType()?.let { deviceType ->
                    UpdateStateStore.setVersion(
                        deviceType,
                        "${packetBytes[1].toInt() and 0xFF}." +
                            "${packetBytes[2].toInt() and 0xFF}." +
                            "${packetBytes[3].toInt() and 0xFF}"
                    )
                }
            }
            // This runs after ModeManager.onRModePacket has been given the same packet, and the
            // UID start inside handlePacket reads ModeManager's last mode bytes.
            handlePacket(packetBytes)
        }
    }

    private fun isOscilloscopeCommand(command: Int): Boolean =
        OscilloscopeDataManager.isRegisteredCommand(command)
    /**
     * The configured response name is resolved on every call, so settings changes apply at once. A
     * missing setting means no command matches.
     */
    private fun isUidCommand(command: Int): Boolean {
        val uidCommand =
            ProtocolSettingsManager.settings.value.uidResponse
                ?: return false
        return CommandManager.getCommand(uidCommand) == command
    }
    private fun isPairInfoCommand(command: Int): Boolean {
        val pairInfoCommand =
            ProtocolSettingsManager.settings.value.pairInfoResponse
                ?: return false
        return CommandManager.getCommand(pairInfoCommand) == command
    }

    /**
     * Completes the active UID cycle if the connected address is accepted, then stores the UID.
     * For WORKING cycles it compares the UID with the registered one: a mismatch opens the
     * pair-mismatch warning, a match starts the pair-info check, and no registered UID ends the
     * flow. The caller's callback then receives copies.
     */
    private fun receiveUid(
        packetNumber: Int,
        color: Int,
        numberOfBytes: Int,
        uidBytes: ByteArray
    ) {
        // The header was already checked in parseReceiveFifo. This repeats the check against the
        // body actually passed in.
        if (packetNumber != 0 || numberOfBytes != 24 || uidBytes.size != 24) {
            Log.w(
                UID_TAG,
                "UID response invalid payload: npack=$packetNumber " +
                    "nosc=$color qbytes=$numberOfBytes bytes=${uidBytes.size}"
            )
            failUidAttemptImmediately("UID response payload is invalid")
            return
        }
        // Six little-endian 32-bit words.
        val words = List(6) { index ->
            val base = index * 4
            (uidBytes[base].toLong() and 0xFF) or
                ((uidBytes[base + 1].toLong() and 0xFF) shl 8) or
                ((uidBytes[base + 2].toLong() and 0xFF) shl 16) or
                ((uidBytes[base + 3].toLong() and 0xFF) shl 24)
        }
        // The sixth word narrowed to Int, so values above 0x7FFFFFFF become negative.
        val deviceType = words[5].toInt()
        val respondedMac =
            if (BluetoothClassicManager.state ==
                BluetoothClassicManager.State.CONNECTED
            ) {
                BluetoothClassicManager.getCurrentAddress()
            } else {
                null
            }
        // Returns null when there is no active attempt, the link is down, or the address does not
        // match the cycle. In that case the response changes nothing.
        val completedCycle = completeUidAttemptForAddress(respondedMac)
        if (completedCycle == null) {
            Log.w(UID_TAG, "UID response ignored: no active attempt or connected MAC")
            return
        }

        currentUidInfo = DeviceUidInfo(uidBytes.copyOf(), words, deviceType)
        // For WORKING cycles confirmUidReceived was already consulted inside
        // completeUidAttemptForAddress.
        if (completedCycle.context == UidRequestContext.REGISTRATION) {
            WorkingDeviceSelectionState.confirmUidReceived(completedCycle.address)
        }
        if (completedCycle.context == UidRequestContext.WORKING) {
            val registeredUid = RegisteredPairStore.getRegisteredUid()
            if (registeredUid != null && !registeredUid.contentEquals(uidBytes)) {
                openPairMismatchWarning("Registered pair UID mismatch")
            } else if (registeredUid != null) {
                startPairInfoCheck(completedCycle.address)
            }
        }
        // Copies are handed out so that the callback cannot change the stored UID.
        completedCycle.completion?.let { callback ->
            currentUidInfo?.let { uid ->
                notifyUidRequestCompletion(
                    callback,
                    UidRequestOutcome.Success(
                        UidResult(
                            context = completedCycle.context,
                            address = completedCycle.address,
                            uid = uid.copy(
                                rawBytes = uid.rawBytes.copyOf(),
                                words = uid.words.toList()
                            )
                        )
                    )
                )
            }
        }
        Log.i(UID_TAG, "UID response received, bytes=${uidBytes.size}")
        Log.i(UID_TAG, "UID=${uidBytes.hex()}")
        Log.i(UID_TAG, "W0=${words[0].hexDword()}")
        Log.i(UID_TAG, "W1=${words[1].hexDword()}")
        Log.i(UID_TAG, "W2=${words[2].hexDword()}")
        Log.i(UID_TAG, "DEVID=${words[3].hexDword()}")
        Log.i(UID_TAG, "REVID=${words[4].hexDword()}")
        Log.i(UID_TAG, "DEVICE=${words[5].hexDword()}")
    }

    /**
     * Accepts the 12-byte pair-info body only for the read currently in flight on the same
     * address. It then stores the result and compares the tablet id with the local identity.
     */
    private fun receivePairInfo(
        packetNumber: Int,
        color: Int,
        numberOfBytes: Int,
        infoBytes: ByteArray
    ) {
        if (packetNumber != 0 || numberOfBytes != 12 || infoBytes.size != 12) {
            Log.w(
                UID_TAG,
                "Pair info response invalid payload: npack=$packetNumber " +
                    "nosc=$color qbytes=$numberOfBytes bytes=${infoBytes.size}"
            )
            failPairInfoAttemptImmediately("Pair info response payload is invalid")
            return
        }
        // Snapshot used to reject the response early. The read is checked again before committing,
        // because a timeout can fail it in between.
        val expectedAddress =
            synchronized(pairInfoLock) {
                activePairInfoRead?.takeIf { it.inFlight }?.expectedAddress
            }
        val respondedMac =
            if (BluetoothClassicManager.state ==
                BluetoothClassicManager.State.CONNECTED
            ) {
                BluetoothClassicManager.getCurrentAddress()
                    ?.trim()
                    ?.uppercase(Locale.ROOT)
            } else {
                null
            }
        // A response for another address is ignored without counting as a failure. The pending
        // timeout still fails the attempt later.
        if (expectedAddress == null || respondedMac != expectedAddress) {
            Log.w(
                UID_TAG,
                "Pair info response ignored: connected MAC does not match the active pair check"
            )
            return
        }

        // A missing local identity counts as a failed attempt, so retries and the final warning
        // apply.
        val localTabletId = TabletIdentity.getRawBytes()
        if (localTabletId == null) {
            failPairInfoAttemptImmediately("Local tablet identity is unavailable")
            return
        }
        // 8-byte tablet id followed by a big-endian 32-bit license end.
        val pairInfo = PairInfo(
            tabletId = infoBytes.copyOfRange(0, 8),
            licenseEnd =
                ((infoBytes[8].toLong() and 0xFF) shl 24) or
                    ((infoBytes[9].toLong() and 0xFF) shl 16) or
                    ((infoBytes[10].toLong() and 0xFF) shl 8) or
                    (infoBytes[11].toLong() and 0xFF)
        )
        // Committing under the lock ends the read and cancels its timeout, so the timeout task can
        // no longer fail it.
        synchronized(pairInfoLock) {
            val read = activePairInfoRead ?: return
            if (!read.inFlight || read.expectedAddress != respondedMac) {
                return
            }
            pairInfoTimeoutTask?.cancel(false)
            pairInfoTimeoutTask = null
            activePairInfoRead = null
            pairInfoFinalFailure = false
            pairInfoIncompleteArrPack = false
            currentPairInfo = pairInfo
        }
        Log.i(
            UID_TAG,
            "Pair info received for MAC=$respondedMac: " +
                "tabletId=${pairInfo.tabletId.hex()} " +
                "licenseEnd=${pairInfo.licenseEnd}"
        )

        // An equal tablet id ends the check with no further action. A different one opens the
        // mismatch warning.
        if (localTabletId.contentEquals(pairInfo.tabletId)) {
            Log.i(
                UID_TAG,
                "Registered pair confirmed by UID and tablet identity"
            )
        } else {
            openPairMismatchWarning("Registered pair tablet identity mismatch")
        }
    }

    /**
     * Opens the warning named in the settings, or only logs an error when none is configured.
     */
    private fun openPairMismatchWarning(reason: String) {
        val warningName =
            ProtocolSettingsManager.settings.value.pairMismatchWarning
        if (warningName != null) {
            Log.w(UID_TAG, "$reason; opening configured warning")
            WarningWindowManager.open(warningName)
        } else {
            Log.e(UID_TAG, "$reason; pair mismatch warning is not configured")
        }
    }

    /**
     * Clears only the UID. Cached pair info is cleared by the pair-info reset paths.
     */
    private fun clearUid(reason: String) {
        val hadUid = currentUidInfo != null
        currentUidInfo = null
        Log.i(UID_TAG, "UID cleared: reason=$reason hadUid=$hadUid")
    }

    /**
     * Copies bytes without consuming them, and returns null when fewer than offset + count bytes
     * are buffered.
     */
    private fun peekBytes(offset: Int, count: Int): ByteArray? {
        if (offset < 0 || count < 0 || receiveFifo.size() < offset + count) {
            return null
        }
        val result = ByteArray(count)
        for (index in 0 until count) {
            val value = receiveFifo.peek(offset + index) ?: return null
            result[index] = value
        }
        return result
    }

    /**
     * For example, bytes 0x0A and 0xFF become "0A FF".
     */
    private fun ByteArray.hex(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

    private fun Int.hexByte(): String = "%02X".format(this and 0xFF)

    private fun Int.hexWord(): String = "%04X".format(this and 0xFFFF)

    private fun Long.hexDword(): String = "%08X".format(this and 0xFFFF_FFFFL)

    /**
     * Acts only on mode replies, where byte 1 is the mode status. A confirm status is ignored
     * entirely. Any other status tries to start a pending UID read and drives the app-version
     * latch. For example, statuses stop, stop, run, stop request the version on the first stop,
     * skip the second, clear the latch on run and request again on the last stop.
     */
    private fun handlePacket(packet: ByteArray) {
        val command = packet[0].toInt() and 0xFF
        val settings = ProtocolSettingsManager.settings.value
        val modeCode =
            settings.modeRequest?.let(CommandManager::getCommand)
        if (modeCode == null || command != modeCode) {
            return
        }

        val modeStatus = packet[1].toInt() and 0xFF
        val modeStopCode =
            settings.modeStop?.let(CommandManager::getCommand)
        val modeConfirmCode =
            settings.modeConfirm?.let(CommandManager::getCommand)
        if (modeConfirmCode != null && modeStatus == modeConfirmCode) {
            return
        }

        // Runs on every mode reply that is not a confirm. The blocked-mode check happens inside.
        startPendingUidIfCurrentModeAllows()

        if (modeStopCode == null || modeStatus != modeStopCode) {
            appVersionRequested = false
        }

        if (!appVersionRequested &&
            modeStopCode != null &&
            modeStatus == modeStopCode
        ) {
            val appVersionCode =
                settings.appVersionCommand?.let(CommandManager::getCommand)
            // The latch is set only after a successful send, so a failed send is tried again on
            // the next stop reply.
            if (appVersionCode != null &&
                sendCommandPayload(byteArrayOf(appVersionCode.toByte()))
            ) {
                appVersionRequested = true
                Log.i(TAG, "R_AppVersion requested in M_Stop")
            }
        }
    }

    /**
     * Returns null when any UID setting is missing or a configured name does not resolve, and only
     * unresolved names are logged. Every caller treats null as doing nothing.
     */
    private fun uidProtocolConfig(): UidProtocolConfig? {
        val settings = ProtocolSettingsManager.settings.value
        val requestName = settings.uidRequest ?: return null
        val responseName = settings.uidResponse ?: return null
        val blockedModeName = settings.uidBlockedMode ?: return null
        val timeoutMs = settings.uidTimeoutMs ?: return null
        val attempts = settings.uidRetries ?: return null
        val failureWarning =
            settings.uidFailureWarning ?: return null
        val requestCode = CommandManager.getCommand(requestName)
        if (requestCode == null) {
            Log.e(UID_TAG, "Configured UID request command not found: $requestName")
            return null
        }
        if (CommandManager.getCommand(responseName) == null) {
            Log.e(UID_TAG, "Configured UID response command not found: $responseName")
            return null
        }
        val blockedModeCode = CommandManager.getCommand(blockedModeName)
        if (blockedModeCode == null) {
            Log.e(UID_TAG, "Configured UID blocked mode not found: $blockedModeName")
            return null
        }
        return UidProtocolConfig(
            requestName = requestName,
            requestCode = requestCode,
            blockedModeName = blockedModeName,
            blockedModeCode = blockedModeCode,
            timeoutMs = timeoutMs,
            attempts = attempts,
            failureWarning = failureWarning
        )
    }

    /**
     * Has no blocked mode, so pair-info requests go out whatever the current mode.
     */
    private fun pairInfoProtocolConfig(): PairInfoProtocolConfig? {
        val settings = ProtocolSettingsManager.settings.value
        val requestName = settings.pairInfoRequest ?: return null
        val responseName = settings.pairInfoResponse ?: return null
        val timeoutMs = settings.uidTimeoutMs ?: return null
        val attempts = settings.uidRetries ?: return null
        val failureWarning = settings.uidFailureWarning ?: return null
        val requestCode = CommandManager.getCommand(requestName)
        if (requestCode == null) {
            Log.e(UID_TAG, "Configured pair info request command not found: $requestName")
            return null
        }
        if (CommandManager.getCommand(responseName) == null) {
            Log.e(UID_TAG, "Configured pair info response command not found: $responseName")
            return null
        }
        return PairInfoProtocolConfig(
            requestName = requestName,
            requestCode = requestCode,
            timeoutMs = timeoutMs,
            attempts = attempts,
            failureWarning = failureWarning
        )
    }

    /**
     * Discards any earlier read and cached pair info, then sends attempt 1 on the calling thread,
     * which is the receive path when called from receiveUid.
     */
    private fun startPairInfoCheck(address: String) {
        val deviceAddress = address.trim().uppercase(Locale.ROOT)
        synchronized(pairInfoLock) {
            resetPairInfoReadLocked()
            activePairInfoRead = ActivePairInfoRead(deviceAddress)
        }
        Log.i(
            UID_TAG,
            "Registered UID matches; reading controller pair info for MAC=$deviceAddress"
        )
        startNextPairInfoAttempt()
    }

    /**
     * Reserves the next attempt under the lock, sends with the lock released, then arms a timeout
     * only if the same attempt is still current. Nothing is sent once the read is over, already in
     * flight, finally failed or out of attempts.
     */
    private fun startNextPairInfoAttempt() {
        val config = pairInfoProtocolConfig() ?: return
        val attempt: Int
        val generation: Long
        val expectedAddress: String
        synchronized(pairInfoLock) {
            val read = activePairInfoRead ?: return
            if (read.inFlight || pairInfoFinalFailure) {
                return
            }
            // With attempts = 3, requests 1, 2 and 3 can go out and then this returns.
            if (read.attempt >= config.attempts) {
                return
            }
            read.attempt++
            read.generation++
            read.inFlight = true
            attempt = read.attempt
            generation = read.generation
            expectedAddress = read.expectedAddress
        }

        val connectedMac =
            if (BluetoothClassicManager.state ==
                BluetoothClassicManager.State.CONNECTED
            ) {
                BluetoothClassicManager.getCurrentAddress()
                    ?.trim()
                    ?.uppercase(Locale.ROOT)
            } else {
                null
            }
        // A changed address or a failed send counts as a failed attempt. The failure path then
        // schedules the next attempt or opens the warning.
        if (connectedMac != expectedAddress ||
            !sendCommandPayload(byteArrayOf(config.requestCode.toByte()))
        ) {
            failPairInfoAttemptImmediately("Pair info request could not be sent")
            return
        }
        Log.i(
            UID_TAG,
            "Pair info attempt $attempt/${config.attempts}: " +
                "${config.requestName} sent for MAC=$expectedAddress"
        )
        // A reply or failure may have ended this attempt during the send, and then no timeout is
        // armed.
        synchronized(pairInfoLock) {
            val read = activePairInfoRead
            if (read == null ||
                read.expectedAddress != expectedAddress ||
                read.generation != generation ||
                !read.inFlight
            ) return
            pairInfoTimeoutTask?.cancel(false)
            pairInfoTimeoutTask = scheduler.schedule(
                {
                    synchronized(pairInfoLock) {
                        val currentRead = activePairInfoRead
                        if (currentRead == null ||
                            currentRead.expectedAddress != expectedAddress ||
                            currentRead.generation != generation ||
                            !currentRead.inFlight
                        ) return@schedule
                    }
                    // Called after leaving the lock, because the failure path takes pairInfoLock
                    // itself.
                    failPairInfoAttemptImmediately("timeout")
                },
                config.timeoutMs,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Ends the attempt in flight. The last allowed attempt opens the configured failure warning,
     * and earlier ones schedule the next attempt. It is ignored when nothing is in flight, so
     * several failures for one attempt count once. With attempts = 3, failures on 1 and 2 retry
     * and a failure on 3 sets pairInfoFinalFailure.
     */
    private fun failPairInfoAttemptImmediately(reason: String) {
        val config = pairInfoProtocolConfig() ?: return
        val attempt: Int
        val shouldWarn: Boolean
        synchronized(pairInfoLock) {
            val read = activePairInfoRead ?: return
            if (!read.inFlight || pairInfoFinalFailure) return
            attempt = read.attempt
            pairInfoTimeoutTask?.cancel(false)
            pairInfoTimeoutTask = null
            read.generation++
            read.inFlight = false
            // A partly received pair-info body would otherwise be parsed as new frames, so the
            // whole FIFO is dropped.
            if (pairInfoIncompleteArrPack) {
                clearReceiveBuffer()
                pairInfoIncompleteArrPack = false
            }
            shouldWarn = attempt >= config.attempts
            pairInfoFinalFailure = shouldWarn
        }
        Log.w(
            UID_TAG,
            "Pair info attempt $attempt/${config.attempts} failed: $reason"
        )
        if (shouldWarn) {
            Log.i(
                UID_TAG,
                "Opening configured identity read failure warning: " +
                    config.failureWarning
            )
            WarningWindowManager.open(config.failureWarning)
        } else {
            scheduler.execute { startNextPairInfoAttempt() }
        }
    }

    /**
     * With destroySession, the working UID gate is released only if a read was active or had
     * finally failed.
     */
    private fun resetPairInfoRead(destroySession: Boolean) {
        val hadActiveRead =
            synchronized(pairInfoLock) {
                val wasActive = activePairInfoRead != null || pairInfoFinalFailure
                resetPairInfoReadLocked()
                wasActive
            }
        if (destroySession && hadActiveRead) {
            // The working UID request gate is usually already consumed when a
            // pair check runs, so release it to make it reusable.
            WorkingDeviceSelectionState.releaseUidRequestInFlight()
        }
    }

    /**
     * Callers must hold pairInfoLock. This also clears the cached pairInfo.
     */
    private fun resetPairInfoReadLocked() {
        pairInfoTimeoutTask?.cancel(false)
        pairInfoTimeoutTask = null
        activePairInfoRead = null
        pairInfoFinalFailure = false
        pairInfoIncompleteArrPack = false
        currentPairInfo = null
    }

    /**
     * Replaces any active cycle with a new WORKING cycle. A SEARCH or REGISTRATION cycle being
     * replaced has its callback told it was superseded. The gate is then released and the first
     * attempt is tried on the calling thread.
     */
    fun startNewUidCycleForExplicitSelection() {
        resetPairInfoRead(destroySession = false)
        val completed =
            synchronized(uidAttemptLock) {
                val active = activeUidCycle
                val failure =
                    if (active != null &&
                        active.context != UidRequestContext.WORKING
                    ) {
                        Triple(
                            active.completion,
                            active.context,
                            active.expectedAddress
                        )
                    } else null
                // Resetting before the new cycle is created bumps the generation, so timeouts
                // armed for the old cycle do nothing.
                resetUidAttemptCycleLocked()
                activeUidCycle = ActiveUidCycle(
                    id = ++uidCycleId,
                    context = UidRequestContext.WORKING,
                    expectedAddress = null,
                    completion = null
                )
                failure
            }
        // The callback runs after the lock is released.
        completed?.first?.let { callback ->
            notifyUidRequestCompletion(
                callback,
                UidRequestOutcome.Failure(
                    context = completed.second,
                    address = completed.third,
                    reason = "Superseded by working UID request"
                )
            )
        }
        WorkingDeviceSelectionState.releaseUidRequestInFlight()
        Log.i(UID_TAG, "New UID cycle created by explicit working device selection")
        startPendingUidIfCurrentModeAllows()
    }

    /**
     * Shared entry point for starting a UID attempt. It needs a connected link, an active cycle
     * (created here from a pending working request if needed), complete settings and a known
     * current mode. The attempt is held back while that mode is the blocked mode, and the next
     * mode reply tries again.
     */
    private fun startPendingUidIfCurrentModeAllows() {
        if (BluetoothClassicManager.state != BluetoothClassicManager.State.CONNECTED) return
        ensureWorkingUidCycleIfPending()
        synchronized(uidAttemptLock) {
            if (activeUidCycle == null) return
        }

        val config = uidProtocolConfig() ?: return
        // No mode reply yet means the current mode is unknown, so the cycle waits.
        val currentMode = ModeManager.getLastReceivedModeBytes()?.firstOrNull() ?: return
        if ((currentMode.toInt() and 0xFF) == config.blockedModeCode) {
            Log.i(UID_TAG, "UID request remains pending in blocked mode ${config.blockedModeName}")
            return
        }
        startNextUidAttempt()
    }

    /**
     * Works in three steps: reserve the attempt number under the lock, send with the lock
     * released, then arm the timeout under the lock. With attempts = 3 and uidAttempt = 1, it
     * reserves attempt 2. If that send fails and nothing else changed, uidAttempt goes back to 1
     * and a later mode reply tries attempt 2 again.
     */
    private fun startNextUidAttempt() {
        val config = uidProtocolConfig()
        if (config == null) {
            Log.e(UID_TAG, "UID request skipped: UID protocol settings are incomplete")
            return
        }

        var attemptToSend = 0
        var generationToArm = 0L
        val cycle =
            synchronized(uidAttemptLock) {
                val activeCycle = activeUidCycle ?: return
                if (uidFinalFailure) return
                if (uidAttemptStarting || activeCycle.inFlight) return
                // A WORKING cycle waits while the working gate reports a request in flight.
                if (activeCycle.context == UidRequestContext.WORKING &&
                    WorkingDeviceSelectionState.hasUidRequestInFlight()
                ) return
                if (uidAttempt >= config.attempts) return

                uidAttemptStarting = true
                attemptToSend = uidAttempt + 1
                uidAttempt = attemptToSend
                generationToArm = ++uidAttemptGeneration
                activeCycle
            }
        val sent = sendUidAttemptForCycle(cycle, attemptToSend, config)

        synchronized(uidAttemptLock) {
            uidAttemptStarting = false
            if (!sent) {
                if (generationToArm == uidAttemptGeneration && uidAttempt == attemptToSend) {
                    uidAttempt = attemptToSend - 1
                }
                return
            }
            // A completion, failure or reset during the send has changed the state, so no timeout
            // is armed for this attempt.
            if (generationToArm != uidAttemptGeneration || uidAttempt != attemptToSend || uidFinalFailure) {
                return
            }
            uidTimeoutTask?.cancel(false)
            // On expiry the attempt still current is either dropped with the cycle when the link
            // is down, or failed, which may schedule a retry.
            uidTimeoutTask = scheduler.schedule(
                {
                    val shouldFail =
                        synchronized(uidAttemptLock) {
                            generationToArm == uidAttemptGeneration && uidAttempt == attemptToSend && !uidFinalFailure
                        }
                    if (shouldFail) {
                        if (BluetoothClassicManager.state !=
                            BluetoothClassicManager.State.CONNECTED
                        ) {
                            resetUidAttemptsOnDisconnect()
                        } else {
                            failUidAttemptImmediately("timeout")
                        }
                    }
                },
                config.timeoutMs,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Creates a WORKING cycle only when none exists. A pending working request therefore waits
     * behind an active SEARCH or REGISTRATION cycle.
     */
    private fun ensureWorkingUidCycleIfPending() {
        if (!WorkingDeviceSelectionState.hasPendingUidRequest()) {
            return
        }
        synchronized(uidAttemptLock) {
            if (activeUidCycle == null) {
                activeUidCycle = ActiveUidCycle(
                    id = ++uidCycleId,
                    context = UidRequestContext.WORKING,
                    expectedAddress = null,
                    completion = null
                )
            }
        }
    }

    /**
     * Returns whether the request was sent. WORKING cycles go through consumePendingUidRequest:
     * the block sends only when the connected device name starts with the expected name, ignoring
     * case, so "ABC" matches "abc-1". Other contexts send only if this cycle is still current and
     * not in flight and the connected address equals its expected address. Only they set inFlight
     * here.
     */
    private fun sendUidAttemptForCycle(
        cycle: ActiveUidCycle,
        attemptNumber: Int,
        config: UidProtocolConfig
    ): Boolean {
        if (cycle.context == UidRequestContext.WORKING) {
            return WorkingDeviceSelectionState.consumePendingUidRequest { expectedDeviceName ->
                val connectedDeviceName = BluetoothClassicManager.getCurrentDeviceName()
                if (BluetoothClassicManager.state ==
                    BluetoothClassicManager.State.CONNECTED &&
                    connectedDeviceName != null &&
                    connectedDeviceName.startsWith(
                        expectedDeviceName,
                        ignoreCase = true
                    )
                ) {
                    sendUidRequest(
                        context = cycle.context,
                        targetDescription = connectedDeviceName,
                        attemptNumber = attemptNumber,
                        config = config
                    )
                } else {
                    false
                }
            }
        }

        synchronized(uidAttemptLock) {
            val activeCycle = activeUidCycle
            if (activeCycle == null ||
                activeCycle.id != cycle.id ||
                activeCycle.inFlight
            ) {
                return false
            }
            val connectedAddress =
                if (BluetoothClassicManager.state ==
                    BluetoothClassicManager.State.CONNECTED
                ) {
                    BluetoothClassicManager.getCurrentAddress()
                        ?.trim()
                        ?.uppercase(Locale.ROOT)
                } else {
                    null
                }
            if (connectedAddress == null ||
                connectedAddress != activeCycle.expectedAddress
            ) {
                return false
            }
            val sent =
                sendUidRequest(
                    context = activeCycle.context,
                    targetDescription = connectedAddress,
                    attemptNumber = attemptNumber,
                    config = config
                )
            if (sent) {
                activeCycle.inFlight = true
            }
            return sent
        }
    }

    /**
     * Sends the resolved request code as a one-byte command and reports whether the send
     * succeeded.
     */
    private fun sendUidRequest(
        context: UidRequestContext,
        targetDescription: String,
        attemptNumber: Int,
        config: UidProtocolConfig
    ): Boolean {
        Log.i(
            UID_TAG,
            "UID ${context.name} attempt $attemptNumber/${config.attempts} " +
                "started for $targetDescription"
        )
        if (!sendCommandPayload(byteArrayOf(config.requestCode.toByte()))) {
            return false
        }
        Log.i(UID_TAG, "${config.requestName} sent; waiting for configured UID response")
        return true
    }

    /**
     * Fails the current attempt. It is ignored when there is no cycle, no attempt has started, or
     * the cycle has already finally failed. A WORKING cycle stays active after its last failure so
     * that retryUidAfterFailure can restart it, and a warning window opens. Other contexts lose
     * the cycle on their last failure and their callback gets the reason. Earlier failures retry
     * through the scheduler while the link is connected.
     */
    private fun failUidAttemptImmediately(reason: String) {
        val config = uidProtocolConfig() ?: return
        val context: UidRequestContext
        val attempt: Int
        val shouldWarn: Boolean
        val completedFailure:
            Triple<((UidRequestOutcome) -> Unit)?,
                UidRequestContext,
                String?>? =
            synchronized(uidAttemptLock) {
                val activeCycle = activeUidCycle
                if (activeCycle == null ||
                    uidAttempt <= 0 ||
                    uidFinalFailure
                ) return
                context = activeCycle.context
                attempt = uidAttempt
                uidTimeoutTask?.cancel(false)
                uidTimeoutTask = null
                uidAttemptGeneration++
                if (uidIncompleteArrPack) {
                    clearReceiveBuffer()
                    uidIncompleteArrPack = false
                }
                shouldWarn = attempt >= config.attempts
                uidFinalFailure = shouldWarn
                if (context == UidRequestContext.WORKING) {
                    activeCycle.inFlight = false
                    null
                } else {
                    activeCycle.inFlight = false
                    val failure =
                        if (shouldWarn) {
                            Triple(
                                activeCycle.completion,
                                activeCycle.context,
                                activeCycle.expectedAddress
                            )
                        } else null
                    // Removing the cycle and resetting the counters lets requestUid accept a new
                    // request at once.
                    if (shouldWarn) {
                        activeUidCycle = null
                        resetUidAttemptCycleLocked()
                    }
                    failure
                }
            }
        Log.w(
            UID_TAG,
            "UID ${context.name} attempt $attempt/${config.attempts} failed: $reason"
        )
        // The working gate is released after every WORKING failure, final or not, so the next
        // attempt can take it again.
        if (context == UidRequestContext.WORKING) {
            WorkingDeviceSelectionState.releaseUidRequestInFlight()
        }

        if (shouldWarn) {
            Log.e(UID_TAG, "UID request failed after ${config.attempts} attempts")
            if (context == UidRequestContext.WORKING) {
                Log.i(
                    UID_TAG,
                    "Opening configured UID failure warning: ${config.failureWarning}"
                )
                WarningWindowManager.open(config.failureWarning)
            } else {
                completedFailure?.first?.let { callback ->
                    notifyUidRequestCompletion(
                        callback,
                        UidRequestOutcome.Failure(
                            context = context,
                            address = completedFailure.third,
                            reason = reason
                        )
                    )
                }
            }
        } else if (BluetoothClassicManager.state ==
            BluetoothClassicManager.State.CONNECTED
        ) {
            // While disconnected no retry is scheduled. The cycle is left for the disconnect
            // handling to drop.
            scheduler.execute { startPendingUidIfCurrentModeAllows() }
        }
    }

    /**
     * Accepts a response for the active cycle and returns its snapshot, or null when it does not
     * apply. WORKING cycles are accepted on confirmUidReceived's answer for the address. Other
     * cycles need an attempt in flight and the expected address. On acceptance all attempt state
     * is cleared and the cycle removed.
     */
    private fun completeUidAttemptForAddress(address: String?): CompletedUidCycle? =
        synchronized(uidAttemptLock) {
            val activeCycle = activeUidCycle
            // A null address becomes empty and is rejected.
            val deviceAddress = address?.trim()?.uppercase(Locale.ROOT).orEmpty()
            if (activeCycle == null ||
                deviceAddress.isEmpty() ||
                uidAttempt <= 0 ||
                uidFinalFailure ||
                if (activeCycle.context == UidRequestContext.WORKING) {
                    WorkingDeviceSelectionState.confirmUidReceived(deviceAddress).not()
                } else {
                    !activeCycle.inFlight ||
                        activeCycle.expectedAddress != deviceAddress
                }
            ) return@synchronized null

            uidTimeoutTask?.cancel(false)
            uidTimeoutTask = null
            uidAttempt = 0
            uidAttemptGeneration++
            uidFinalFailure = false
            uidAttemptStarting = false
            uidIncompleteArrPack = false
            activeUidCycle = null
            CompletedUidCycle(
                context = activeCycle.context,
                address = deviceAddress,
                completion = activeCycle.completion
            )
        }

    /**
     * Drops the active cycle and its counters. Only SEARCH and REGISTRATION callers are told, with
     * reason "Bluetooth disconnected".
     */
    private fun resetUidAttemptsOnDisconnect() {
        val completed =
            synchronized(uidAttemptLock) {
                val active = activeUidCycle
                val failure =
                    if (active != null &&
                        active.context != UidRequestContext.WORKING
                    ) {
                        Triple(
                            active.completion,
                            active.context,
                            active.expectedAddress
                        )
                    } else null
                activeUidCycle = null
                resetUidAttemptCycleLocked()
                failure
            }
        completed?.first?.let { callback ->
            notifyUidRequestCompletion(
                callback,
                UidRequestOutcome.Failure(
                    context = completed.second,
                    address = completed.third,
                    reason = "Bluetooth disconnected"
                )
            )
        }
    }

    private fun resetUidAttemptCycle() {
        synchronized(uidAttemptLock) {
            resetUidAttemptCycleLocked()
        }
    }

    /**
     * Callers must hold uidAttemptLock. activeUidCycle is kept, and the generation bump stops any
     * armed timeout from acting.
     */
    private fun resetUidAttemptCycleLocked() {
        uidTimeoutTask?.cancel(false)
        uidTimeoutTask = null
        uidAttempt = 0
        uidAttemptGeneration++
        uidFinalFailure = false
        uidAttemptStarting = false
        uidIncompleteArrPack = false
    }

    /**
     * Handles two cases. After a final pair-info failure it resets the pair-info read, which
     * releases the gate, and the UID counters. After a final WORKING UID failure it resets the
     * counters, keeps the cycle and releases the gate. In both cases it tries a new attempt and
     * returns true; otherwise it returns false.
     */
    fun retryUidAfterFailure(): Boolean {
        if (synchronized(pairInfoLock) { pairInfoFinalFailure }) {
            resetPairInfoRead(destroySession = true)
            resetUidAttemptCycle()
            Log.i(
                UID_TAG,
                "Identity read retry requested; new WORKING UID cycle created"
            )
            // This starts a read only if a cycle still exists or a working request is pending,
            // since a completed UID cycle was already removed.
            startPendingUidIfCurrentModeAllows()
            return true
        }
        val shouldRetry = synchronized(uidAttemptLock) {
            uidFinalFailure &&
                activeUidCycle?.context == UidRequestContext.WORKING
        }
        if (!shouldRetry) return false

        resetUidAttemptCycle()
        WorkingDeviceSelectionState.releaseUidRequestInFlight()
        Log.i(UID_TAG, "UID retry requested; new UID cycle created")
        startPendingUidIfCurrentModeAllows()
        return true
    }

    /**
     * An exception thrown by a caller's callback is logged and not propagated, so the protocol
     * state update that called it still finishes.
     */
    private fun notifyUidRequestCompletion(
        completion: (UidRequestOutcome) -> Unit,
        outcome: UidRequestOutcome
    ) {
        try {
            completion(outcome)
        } catch (error: Exception) {
            Log.e(UID_TAG, "UID request completion callback failed", error)
        }
    }

    /**
     * Returns the first offset where all eight sync bytes match, or -1. It scans from the head on
     * every call, so the cost grows with the buffered bytes.
     */
    private fun findExactSync(): Int {
        val size = receiveFifo.size()
        if (size < sync.size) return -1
        for (offset in 0..size - sync.size) {
            var match = true
            for (index in sync.indices) {
                val value = receiveFifo.peek(offset + index) ?: return -1
                if (value != sync[index]) {
                    match = false
                    break
                }
            }
            if (match) return offset
        }
        return -1
    }

    // Keeps only a buffer tail that could be the beginning of a sync sequence.
    private fun trimBeforePossibleSync() {
        val size = receiveFifo.size()
        var retain = minOf(size, sync.size - 1)
        while (retain > 0) {
            var matches = true
            for (index in 0 until retain) {
                val value = receiveFifo.peek(size - retain + index) ?: return
                if (value != sync[index]) {
                    matches = false
                    break
                }
            }
            if (matches) break
            retain -= 1
        }
        val discard = size - retain
        if (discard > 0) {
            Log.i(
                FLASH_PARSE_TAG,
                "no valid sync: discarded=$discard bytes retained=$retain"
            )
            receiveFifo.discardFront(discard)
        }
    }

    /**
     * The CRC of bytes 0 to 5 goes into bytes 6 and 7, low byte first, so the CRC over all eight
     * bytes is zero. The receiver checks for exactly that.
     */
    private fun addPacketCrc(packet: ByteArray) {
        val crc = calculateCrc(packet, 6)
        packet[6] = (crc and 0xFF).toByte()
        packet[7] = ((crc shr 8) and 0xFF).toByte()
    }

    // CRC-16/MODBUS (init 0xFFFF, reflected polynomial 0xA001).
    private fun calculateCrc(data: ByteArray, size: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in 0 until minOf(size, data.size)) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                if ((crc and 0x0001) != 0) {
                    crc = ((crc shr 1) xor 0xA001) and 0xFFFF
                } else {
                    crc = (crc shr 1) and 0xFFFF
                }
            }
        }
        return crc
    }

    private fun clearReceiveBuffer() {
        receiveFifo.clear()
    }
}
