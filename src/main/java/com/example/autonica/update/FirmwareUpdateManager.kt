/*
 * Drives a block-by-block firmware transfer to a Bluetooth-connected controller as one shared
 * state machine guarded by a single lock. prepare loads the image and moves to WAITING_REQUEST,
 * and onStartCommandSent pauses mode polling and arms a first-request timeout. onPacket then
 * dispatches the controller's 8-byte replies: NEXT_DATA starts a batch with one block, each
 * ReturnFE sends the next block of that batch, and a NEXT_DATA after the last block sends
 * END_DATA. Each sent block arms a retry timer on one scheduler thread, and timer tasks take the
 * same lock and re-check state because they can fire after the state has moved on. Failure and
 * cancel re-enable polling at once, completion does so after a delay, and every change is
 * published through progress.
 */
package com.example.autonica.update

import android.util.Log

import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.commands.CommandManager
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.protocol.ProtocolSettingsManager
import com.example.autonica.ui.WarningWindowManager

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.math.min

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FirmwareUpdateManager {

    private const val TAG = "AUTONICA_UPDATE"

    // countBoot = size / 256 + 1: если размер кратен 256 байтам,
    // последним отправляется пустой блок.
    private const val BLOCK_SIZE = 256

    // Число блоков, отправляемых на один NEXT_DATA.
    private const val BLOCKS_PER_REQUEST = 8

    // Повтор блока, если ReturnFE не пришел.
    private const val RETRY_TIMEOUT_MS = 100L
    /**
     * Counts resends of one block. With a 100 ms timeout, a block that is never acknowledged is
     * resent five times, at about 100 to 500 ms, and the sixth timer at about 600 ms fails the
     * update.
     */
    private const val MAX_RETRIES = 5

    // После отправки Update_Btn контроллер должен сам прислать первый
    // NEXT_DATA. Если он не пришел за 5 сек, обновление завершается
    // ошибкой, и обычный polling возвращается.
    private const val FIRST_REQUEST_TIMEOUT_MS = 5000L

    /**
     * Used only after END_DATA is sent. Failure and cancel re-enable polling immediately.
     */
    private const val POLLING_RESTART_DELAY_MS = 500L

    /**
     * WAITING_REQUEST covers both the wait after prepare and the wait between batches. WAITING_ACK
     * follows each sent block. prepare, the Bluetooth callbacks and page exit all treat these two
     * states as an active update.
     */
    enum class State {
        IDLE,
        WAITING_REQUEST,
        WAITING_ACK,
        COMPLETED,
        ERROR
    }

    /**
     * block is numberBoot, the count of blocks already handed to the transport, not the index
     * being acknowledged.
     */
    data class Progress(
        val state: State,
        val block: Int,
        val totalBlocks: Int,
        val percent: Int,
        val message: String = ""
    )

    private val _progress = MutableStateFlow(Progress(State.IDLE, 0, 0, 0))
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    /**
     * The single thread runs the retry, first-request timeout and polling-restart tasks one at a
     * time. They still lock, because packets and UI calls arrive on other threads.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guards every mutable field of this object. Every method whose name ends in Locked assumes
     * the caller already holds it.
     */
    private val lock = Any()

    /**
     * An empty array means nothing is prepared, which onStartCommandSent checks.
     */
    private var firmware = ByteArray(0)

    /**
     * Total blocks, including a possibly empty final block.
     */
    private var countBoot = 0
    /**
     * Index of the next block to send, which equals the number of blocks sent so far.
     */
    private var numberBoot = 0
    /**
     * True while a batch is in progress, so ReturnFE should send another block.
     */
    private var isBoot = false
    private var countSendingBoot = 0

    /**
     * Payload and header of the last sent block, kept for resending by the retry timer.
     */
    private var bootData = ByteArray(BLOCK_SIZE)
    private var bootTitle = ByteArray(0)

    private var state = State.IDLE
    private var retryTask: ScheduledFuture<*>? = null
    private var pollingRestartTask: ScheduledFuture<*>? = null
    private var firstRequestTimeoutTask: ScheduledFuture<*>? = null
    /**
     * Set only after the transport accepted Update_Btn. A NEXT_DATA for block 0 before this is
     * ignored.
     */
    private var startCommandSent = false
    /**
     * Set by the first accepted NEXT_DATA. From then on, page exit is refused until the update
     * ends.
     */
    private var transferStarted = false
    /**
     * Both values must be non-null for a version to be recorded on completion.
     */
    private var preparedDeviceType: String? = null
    private var preparedVersion: String? = null

    /**
     * Reads the whole file into memory and delegates without a device type or version, so a
     * file-based update never records a version.
     */
    fun prepare(file: File): Boolean {
        if (!file.exists() || !file.isFile) {
            fail("Firmware file not found: ${file.absolutePath}")
            return false
        }
        return try {
            prepare(file.readBytes())
        } catch (e: Exception) {
            fail("Firmware read error: ${e.message ?: "unknown"}")
            false
        }
    }

    /**
     * Refused while an update is active, returning false without touching state or opening a
     * warning. Other rejections go through failLocked. Example: a 600-byte image gives countBoot =
     * 600/256 + 1 = 3, with blocks of 256, 256 and 88 bytes. A 512-byte image also gives 3, the
     * last one empty.
     */
    fun prepare(data: ByteArray, deviceType: String? = null, version: String? = null): Boolean = synchronized(lock) {
        if (state == State.WAITING_REQUEST || state == State.WAITING_ACK) {
            return false
        }

        if (data.isEmpty()) {
            failLocked("Firmware is empty")
            return false
        }

        if (BluetoothClassicManager.state != BluetoothClassicManager.State.CONNECTED) {
            failLocked("Bluetooth is not connected")
            return false
        }

        // Drops tasks left from a previous run, such as a pending polling restart after a
        // completed update.
        cancelRetryLocked()
        cancelPollingRestartLocked()
        cancelFirstRequestTimeoutLocked()
        // Copying keeps later changes to the caller's array out of the transfer.
        firmware = data.copyOf()
        preparedDeviceType = deviceType?.trim()?.takeIf { it.isNotEmpty() }
        preparedVersion = version?.trim()?.takeIf { it.isNotEmpty() }
        countBoot = (firmware.size / BLOCK_SIZE) + 1
        numberBoot = 0
        isBoot = false
        countSendingBoot = 0
        bootTitle = ByteArray(0)
        bootData = ByteArray(BLOCK_SIZE)
        bootDataSize = 0
        state = State.WAITING_REQUEST
        startCommandSent = false
        transferStarted = false

        // Polling здесь не ставится на паузу: пауза начинается только в
        // onStartCommandSent(), когда отправлена команда Update_Btn.
        updateProgressLocked("Firmware prepared")
        Log.i(TAG, "PREPARED: bytes=${firmware.size}, countBoot=$countBoot; waiting for Update_Btn (0x96), then NEXT_DATA (0xAC)")
        true
    }

    /**
     * Ignored unless an image is prepared and no transfer is running. A repeat call before the
     * first NEXT_DATA restarts the 5-second timeout.
     */
    fun onStartCommandSent() {
        synchronized(lock) {
            if (state != State.WAITING_REQUEST || firmware.isEmpty()) return
            startCommandSent = true

            // После Update_Btn обычный polling ставится на паузу
            // на время передачи прошивки.
            AutonicaBluetoothProtocol.setModePollingEnabled(false)

            startFirstRequestTimeoutLocked()
            Log.i(TAG, "TX Update_Btn accepted by transport; waiting first NEXT_DATA for ${FIRST_REQUEST_TIMEOUT_MS}ms")
        }
    }

    /**
     * Fails only before the controller has asked for data, so a late failure report cannot abort a
     * running transfer.
     */
    fun onStartCommandFailed() {
        synchronized(lock) {
            if (state == State.WAITING_REQUEST && !transferStarted) {
                failLocked("Can't send Update_Btn")
            }
        }
    }

    /**
     * Returns whether leaving the page is allowed. A transfer in progress blocks it. A prepared
     * but unstarted update is cancelled back to IDLE with polling resumed. Any other state allows
     * leaving unchanged.
     */
    fun onPageExitRequested(): Boolean = synchronized(lock) {
        if (transferStarted && (state == State.WAITING_REQUEST || state == State.WAITING_ACK)) {
            Log.w(TAG, "Navigation blocked: firmware transfer is active")
            return false
        }

        if (state == State.WAITING_REQUEST && !transferStarted) {
            cancelLocked("Cancelled before first NEXT_DATA")
        }

        return true
    }

    /**
     * An active update becomes ERROR, which also resumes polling. Otherwise polling is simply
     * turned back on.
     */
    fun onBluetoothDisconnected() {
        synchronized(lock) {
            if (state == State.WAITING_REQUEST || state == State.WAITING_ACK) {
                failLocked("Bluetooth disconnected during firmware update")
            } else {
                AutonicaBluetoothProtocol.setModePollingEnabled(true)
            }
        }
    }

    /**
     * Polling stays paused if an update is still marked active.
     */
    fun onBluetoothConnected() {
        synchronized(lock) {
            if (state == State.WAITING_REQUEST || state == State.WAITING_ACK) {
                return
            }
            AutonicaBluetoothProtocol.setModePollingEnabled(true)
        }
    }

    private fun hex(data: ByteArray): String {
        // Masking with 0xFF keeps negative bytes from printing as sign-extended values.
        return data.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
    }

    /**
     * Packets of any length other than 8 are dropped. Command ids are read from settings on each
     * packet outside the lock. An unconfigured id never matches, and if both ids are equal the
     * NEXT_DATA branch wins.
     */
    fun onPacket(packet: ByteArray) {
        if (packet.size != 8) return

        val command = packet[0].toInt() and 0xFF
        val settings = ProtocolSettingsManager.settings.value
        val nextDataCmd = settings.updateNextData?.let { CommandManager.getCommand(it) }
        val returnFeCmd = settings.updateConfirm?.let { CommandManager.getCommand(it) }
        Log.d(TAG, "RX boot packet: ${hex(packet)} command=0x%02X state=$state".format(command))

        synchronized(lock) {
            when {
                nextDataCmd != null && command == nextDataCmd -> {
                    onNextDataLocked()
                }

                returnFeCmd != null && command == returnFeCmd -> {
                    onReturnFeLocked()
                }
            }
        }
    }

    private fun onNextDataLocked() {
        Log.i(TAG, "RX NEXT_DATA (0xAC): state=$state numberBoot=$numberBoot countBoot=$countBoot")
        // Outside WAITING_REQUEST and WAITING_ACK, NEXT_DATA is ignored, so it cannot restart a
        // finished, failed or cancelled update.
        if (state != State.WAITING_REQUEST && state != State.WAITING_ACK) return

        if (numberBoot == 0 && !startCommandSent) {
            Log.w(TAG, "Ignoring NEXT_DATA before Update_Btn was sent")
            return
        }

        if (!transferStarted) {
            cancelFirstRequestTimeoutLocked()
            transferStarted = true
            Log.i(TAG, "Firmware transfer started by first NEXT_DATA")
        }

        cancelRetryLocked()

        // Once numberBoot reaches countBoot, every block has been sent, and this NEXT_DATA ends
        // the update with END_DATA.
        if (numberBoot < countBoot) {
            updateProgressLocked("NEXT_DATA")
            // Each batch starts with a fresh retry count.
            countSendingBoot = 0
            isBoot = true
            sendCurrentBlockLocked(fromNextData = true)
        } else {
            sendEndLocked()
        }
    }

    // Подтверждение блока (ReturnFE): отправка следующего блока текущей пачки.
    private fun onReturnFeLocked() {
        Log.i(TAG, "RX ReturnFE (0xAE): state=$state isBoot=$isBoot numberBoot=$numberBoot countBoot=$countBoot")
        // Confirmations outside a batch are ignored, including the one for the last block of a
        // batch, which arrives after isBoot was cleared.
        if (!isBoot) return

        cancelRetryLocked()
        updateProgressLocked("ReturnFE")
        countSendingBoot = 0

        // END_DATA здесь не отправляется: он уходит по следующему NEXT_DATA.
        if (numberBoot < countBoot) {
            sendCurrentBlockLocked(fromNextData = false)

            // После неполного или последнего блока пачка завершается.
            if (bootDataSize < BLOCK_SIZE || numberBoot == countBoot) {
                isBoot = false
            }
        }

        // После каждых BLOCKS_PER_REQUEST блоков ждём следующий NEXT_DATA.
        if (numberBoot % BLOCKS_PER_REQUEST == 0) {
            isBoot = false
        }

        // The retry timer was cancelled above. While the code waits in WAITING_REQUEST, nothing is
        // resent until the next NEXT_DATA arrives. A block that failed to send has left ERROR.
        if (!isBoot && state != State.ERROR) {
            state = State.WAITING_REQUEST
        }
    }

    // Число байт прошивки в текущем bootData.
    private var bootDataSize = 0

    private fun sendCurrentBlockLocked(fromNextData: Boolean) {
        val offset = numberBoot * BLOCK_SIZE
        // Example with a 600-byte image and numberBoot = 2: offset = 512 and blockSize = 88. An
        // offset at or past the end gives the empty final block.
        val blockSize = if (offset >= firmware.size) 0 else min(BLOCK_SIZE, firmware.size - offset)

        val chunk = if (blockSize > 0) firmware.copyOfRange(offset, offset + blockSize) else ByteArray(0)

        // The CRC covers only the real bytes of the block, not the zero padding.
        val crc = AutonicaBluetoothProtocol.calculateCrc16(chunk)
        val appCmd = ProtocolSettingsManager.settings.value.updateAppData?.let {
            CommandManager.getCommand(it)
        }

        // Fails before anything is sent, so numberBoot is not advanced.
        if (appCmd == null) {
            failLocked("Firmware update command is not configured: updateAppData")
            return
        }

        // Header содержит DATA_LENGTH = 0 для полного 256-байтного блока,
        // иначе реальную длину блока меньше 256.
        val title = byteArrayOf(
            appCmd.toByte(),
            (numberBoot and 0xFF).toByte(),
            ((numberBoot shr 8) and 0xFF).toByte(),
            (crc and 0xFF).toByte(),
            ((crc shr 8) and 0xFF).toByte(),
            (if (blockSize == BLOCK_SIZE) 0 else blockSize).toByte()
        )

        Log.i(
            TAG,
            "TX APP_DATA: block=$numberBoot/$countBoot bytes=$blockSize dataCRC=0x%04X headerPayload=${hex(title)}".format(crc)
        )

        // bootData всегда 256 байт, неиспользуемая часть заполнена нулями.
        bootData = ByteArray(BLOCK_SIZE)
        if (blockSize > 0) {
            chunk.copyInto(bootData, endIndex = min(chunk.size, blockSize))
        }
        bootDataSize = blockSize

        bootTitle = title
        // Only block 0 sent on NEXT_DATA is always padded to 256 bytes. For example, a 100-byte
        // image sends 256 raw bytes under a header declaring 100 bytes. Later full blocks send
        // bootData, and short blocks send just the chunk.
        val rawToSend = if (fromNextData && numberBoot == 0) {
            bootData   // первый блок отправляется полными 256 байтами
        } else {
            if (blockSize == BLOCK_SIZE) bootData else chunk
        }
        Log.d(TAG, "TX DATA: block=$numberBoot rawBytes=${rawToSend.size}")
        // On a failed send, failLocked runs before numberBoot is incremented, so progress shows
        // only the blocks that went out.
        val sent = AutonicaBluetoothProtocol.sendCommandPayloadWithRaw(title, rawToSend)

        if (!sent) {
            failLocked("Can't send firmware block $numberBoot")
            return
        }

        // Advancing only after a successful send is why the retry and log code refer to the
        // current block as numberBoot - 1.
        numberBoot++
        state = State.WAITING_ACK
        startRetryLocked()

        updateProgressLocked("Block sent")

        Log.d(
            TAG,
            "QT block sent: index=${numberBoot - 1} bytesRead=$blockSize numberBoot=$numberBoot countBoot=$countBoot"
        )
    }

    // Ретрансляция повторяет последнюю команду с тем же заголовком,
    // а не пересобирает блок из файла.
    private fun retryCurrentBlockLocked() {
        // The timer task can reach the lock after an ack or NEXT_DATA has already moved the state
        // on. cancel(false) does not stop a task that is already running, so startRetryLocked runs
        // only the timer that is still current, and this check drops a retry with nothing to wait for.
        if (state != State.WAITING_ACK || bootTitle.isEmpty()) return

        // countSendingBoot is reset on every NEXT_DATA and ReturnFE, so the limit applies to one
        // block at a time.
        if (countSendingBoot >= MAX_RETRIES) {
            failLocked("Can't update, please, try again")
            return
        }

        // Resends the stored header with the full 256-byte bootData.
        val sent = AutonicaBluetoothProtocol.sendCommandPayloadWithRaw(bootTitle, bootData)
        if (!sent) {
            failLocked("Can't update, please, try again")
            return
        }

        // Only a successful resend counts toward MAX_RETRIES.
        countSendingBoot++
        Log.w(TAG, "TIMEOUT/RETRY: block=${numberBoot - 1} attempt=$countSendingBoot/$MAX_RETRIES header=${hex(bootTitle)} rawBytes=${bootData.size}")
        startRetryLocked()
    }

    private fun sendEndLocked() {
        cancelRetryLocked()

        Log.i(TAG, "TX END_DATA (0xAF): numberBoot=$numberBoot countBoot=$countBoot")
        val endCmd = ProtocolSettingsManager.settings.value.updateEndData?.let {
            CommandManager.getCommand(it)
        }

        if (endCmd == null) {
            failLocked("Firmware update command is not configured: updateEndData")
            return
        }

        // END_DATA is a single command byte with no raw data.
        val sent = AutonicaBluetoothProtocol.sendCommandPayload(byteArrayOf(endCmd.toByte()))

        if (!sent) {
            failLocked("Can't send END_DATA")
            return
        }

        // Clearing the flags lets the page be left and lets prepare accept a new image. The
        // firmware bytes and counters stay, so progress still shows all blocks.
        isBoot = false
        state = State.COMPLETED
        startCommandSent = false
        transferStarted = false
        val completedDeviceType = preparedDeviceType
        val completedVersion = preparedVersion
        // A version is recorded only when the byte overload was given both a device type and a
        // version.
        if (completedDeviceType != null && completedVersion != null) {
            UpdateStateStore.setVersion(completedDeviceType, completedVersion)
        }
        updateProgressLocked("Update completed")
        WarningWindowManager.open("external_update_success")
        // Polling resumes after 500 ms unless a new prepare or cancel removes the task first.
        schedulePollingRestartLocked()
        Log.i(TAG, "QT update completed")
    }

    /**
     * Resets to IDLE from any state, including mid-transfer, without sending anything to the
     * controller.
     */
    fun cancel() = synchronized(lock) {
        cancelLocked("Cancelled")
    }

    /**
     * Unlike failLocked, this opens no warning window and clears the image and counters, so
     * progress returns to zero.
     */
    private fun cancelLocked(message: String) {
        cancelRetryLocked()
        cancelPollingRestartLocked()
        cancelFirstRequestTimeoutLocked()
        firmware = ByteArray(0)
        countBoot = 0
        numberBoot = 0
        isBoot = false
        countSendingBoot = 0
        bootTitle = ByteArray(0)
        bootData = ByteArray(BLOCK_SIZE)
        bootDataSize = 0
        state = State.IDLE
        startCommandSent = false
        transferStarted = false
        AutonicaBluetoothProtocol.setModePollingEnabled(true)
        updateProgressLocked(message)
    }

    /**
     * task is assigned while this thread still holds the lock, so by the time the timer body gets
     * the lock, task is set. The identity check then lets only the most recently armed timer
     * resend.
     */
    private fun startRetryLocked() {
        cancelRetryLocked()
        var task: ScheduledFuture<*>? = null
        task = scheduler.schedule(
            { synchronized(lock) { if (retryTask === task) retryCurrentBlockLocked() } },
            RETRY_TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        )
        retryTask = task
    }

    private fun cancelRetryLocked() {
        // cancel(false) leaves a running task alone. A task already waiting for the lock is
        // stopped by the identity or state checks in its body.
        retryTask?.cancel(false)
        retryTask = null
    }

    private fun startFirstRequestTimeoutLocked() {
        cancelFirstRequestTimeoutLocked()
        firstRequestTimeoutTask = scheduler.schedule(
            {
                synchronized(lock) {
                    // The task fails only if the update is still waiting for its first request, so
                    // an earlier NEXT_DATA, cancel or failure makes it a no-op.
                    if (state == State.WAITING_REQUEST && startCommandSent && !transferStarted) {
                        failLocked("Timeout waiting for first NEXT_DATA")
                    }
                }
            },
            FIRST_REQUEST_TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun cancelFirstRequestTimeoutLocked() {
        firstRequestTimeoutTask?.cancel(false)
        firstRequestTimeoutTask = null
    }

    private fun schedulePollingRestartLocked() {
        cancelPollingRestartLocked()
        pollingRestartTask = scheduler.schedule(
            { AutonicaBluetoothProtocol.setModePollingEnabled(true) },
            POLLING_RESTART_DELAY_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun cancelPollingRestartLocked() {
        pollingRestartTask?.cancel(false)
        pollingRestartTask = null
    }

    /**
     * Entry point for callers that do not already hold the lock.
     */
    private fun fail(message: String) {
        synchronized(lock) { failLocked(message) }
    }

    /**
     * Counters and the image are kept, so the published progress shows how far the transfer got
     * before the error.
     */
    private fun failLocked(message: String) {
        cancelRetryLocked()
        cancelPollingRestartLocked()
        cancelFirstRequestTimeoutLocked()
        isBoot = false
        state = State.ERROR
        startCommandSent = false
        transferStarted = false
        AutonicaBluetoothProtocol.setModePollingEnabled(true)
        updateProgressLocked(message)
        WarningWindowManager.open("external_update_error")
        Log.e(TAG, message)
    }

    private fun updateProgressLocked(message: String) {
        // COMPLETED forces 100. Otherwise the value is truncated: countBoot = 3 with numberBoot =
        // 1 gives 33.
        val percent = when {
            state == State.COMPLETED -> 100
            countBoot <= 0 -> 0
            // Example with countBoot = 4: numberBoot = 2 gives 50%, and 100 once all 4 are sent.
            numberBoot >= countBoot -> 100
            else -> ((numberBoot.toFloat() / countBoot.toFloat()) * 100f).toInt().coerceIn(0, 100)
        }
        _progress.value = Progress(
            state = state,
            block = numberBoot,
            totalBlocks = countBoot,
            percent = percent,
            message = message
        )
    }
}
