/*
 * Runs flash write, read and delete requests against the connected device one at a time, and
 * reports exactly one Result to the caller's callback for each accepted request. A public call
 * enters begin, which refuses overlapping or unconfigured requests; startAttemptLocked then sends
 * the command and arms a timeout. Device replies come back through onFlashState, onFlashData and
 * onRxFailure. Each reply either finishes the operation through completeLocked or hands it to
 * failAttemptLocked, which retries or gives up. All shared state is guarded by one lock, and a
 * started operation is finished only through completeLocked.
 */
package com.example.autonica.protocol

import android.util.Log
import com.example.autonica.commands.CommandManager
import com.example.autonica.logging.AppLog
import com.example.autonica.ui.WarningWindowManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Manages one Flash operation at a time.
 *
 * TIMEOUT is produced only by this manager's attempt timer.
 */
object FlashManager {
    private const val TAG = "AUTONICA_FLASH"
    private const val RX_TAG = "AUTONICA_FLASH_RX"

    /**
     * Each value maps to its own configured command names in resolveCommand, and DILER has no
     * delete command.
     */
    enum class ObjectType {
        OWNER,
        DILER,
        ANDROID_ID
    }

    private enum class OperationType {
        WRITE,
        READ,
        DELETE
    }

    /**
     * BUSY is reported straight from begin without sending anything. ERROR and TIMEOUT are
     * reported only after the last allowed attempt fails, while CONFIG_ERROR ends an operation at
     * once with no retry.
     */
    enum class Status {
        SUCCESS,
        NOT_FOUND,
        ERROR,
        BUSY,
        CONFIG_ERROR,
        TIMEOUT
    }

    /**
     * data is filled only by a successful READ. flashState holds the device state that ended the
     * operation when a state report caused it, and stays null for config, TX, RX and timeout
     * outcomes.
     */
    data class Result(
        val status: Status,
        val data: ByteArray? = null,
        val flashState: Int? = null
    )

    /**
     * Mutable per-request state, touched only while holding lock. generation changes on every
     * attempt so stale timers can be told apart. readStateReceived and readData collect the two
     * halves of a read reply and are cleared at each new attempt.
     */
    private data class Operation(
        val id: Long,
        val type: OperationType,
        val objectType: ObjectType,
        val body: ByteArray?,
        val callback: (Result) -> Unit,
        var attempt: Int = 0,
        var generation: Long = 0L,
        var readStateReceived: Boolean = false,
        var readData: ByteArray? = null
    )

    /**
     * Guards active, timeoutTask, nextOperationId and the active Operation's fields; begin, the
     * reply handlers and the timer task all synchronize on it.
     */
    private val lock = Any()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Non-null exactly while an operation is in progress; begin refuses new work while it is set.
     */
    private var active: Operation? = null
    private var timeoutTask: ScheduledFuture<*>? = null
    /**
     * Pre-incremented, so the first id is 1; ids let completeLocked and the timer ignore an
     * operation that is no longer active.
     */
    private var nextOperationId = 0L

    /**
     * Copies body so later changes by the caller cannot alter what a retry sends. Returns false,
     * after already calling onComplete with BUSY or CONFIG_ERROR, when refused. True means
     * accepted, though onComplete may still run before the return if every send fails immediately.
     */
    fun write(
        objectType: ObjectType,
        body: ByteArray,
        onComplete: (Result) -> Unit
    ): Boolean = begin(OperationType.WRITE, objectType, body.copyOf(), onComplete)

    fun read(
        objectType: ObjectType,
        onComplete: (Result) -> Unit
    ): Boolean = begin(OperationType.READ, objectType, null, onComplete)

    fun delete(
        objectType: ObjectType,
        onComplete: (Result) -> Unit
    ): Boolean = begin(OperationType.DELETE, objectType, null, onComplete)

    /**
     * Gives false when settings, the state command name or its resolved code is missing.
     */
    fun isFlashStateCommand(command: Int): Boolean =
        FlashSettingsManager.settings.value?.commands?.state
            ?.let(CommandManager::getCommand)
            ?.let { stateCommand -> stateCommand == command }
            ?: false

    /**
     * Only the three write command codes count as data frames, the same codes onFlashData matches
     * read replies against.
     */
    fun isFlashDataCommand(command: Int): Boolean =
        FlashSettingsManager.settings.value?.commands?.let { commands ->
            listOf(
                commands.ownerWrite,
                commands.dealerWrite,
                commands.androidIdWrite
            )
        }?.any { commandName ->
            CommandManager.getCommand(commandName) == command
        } ?: false

    /**
     * Every report is logged first, even when no operation is active.
     */
    fun onFlashState(state: Int) {
        synchronized(lock) {
            val operation = active
            val flashStates = FlashSettingsManager.settings.value?.states
            val flashStateName = flashStates?.let { configuredStates ->
                stateName(configuredStates, state)
            } ?: "UNKNOWN"
            val activeLabel = operation?.let {
                "${it.type} ${it.objectType} attempt=${it.attempt}"
            } ?: "NONE"
            Log.i(RX_TAG, "state=$state $flashStateName active=$activeLabel")

            val states = FlashSettingsManager.settings.value?.states
            // Without state configuration the value cannot be interpreted, so an active operation
            // ends with CONFIG_ERROR and no retry.
            if (states == null) {
                AppLog.error("FLASH", "FLASH_STATE=$state received without valid Flash configuration")
                operation?.let { completeLocked(it, Result(Status.CONFIG_ERROR)) }
                return
            }

            val stateName = stateName(states, state)
            // A value matching no configured state counts as a failed attempt, so it is resent
            // while attempts remain.
            if (stateName == null) {
                AppLog.stm32("ERROR", "UNKNOWN_FLASH_STATE value=$state")
                operation?.let {
                    failAttemptLocked(it, Status.ERROR, state, "unknown FLASH_STATE=$state")
                }
                return
            }
            // An empty page is an error while writing, informational otherwise
            val emptyPageOnWrite = state == states.pageEmpty &&
                operation?.type == OperationType.WRITE
            if (state in errorStates(states) || emptyPageOnWrite) {
                AppLog.stm32("ERROR", stateName)
            } else if (
                state == states.pageEmpty ||
                state == states.msgReadNotFound ||
                state == states.msgDeleteNotFound
            ) {
                AppLog.stm32("INFO", stateName)
            }

            if (operation == null) return

            // States not listed for the operation's type, such as pageOk during a READ, are
            // ignored and leave the timer running. If configured values coincide, the first
            // matching branch wins, here and in stateName.
            when (operation.type) {
                OperationType.WRITE -> when (state) {
                    states.pageOk, states.pageRestored ->
                        completeLocked(operation, Result(Status.SUCCESS, flashState = state))
                    // The timer is not reset here, so the whole write must finish within one
                    // timeoutMs.
                    states.ramWriteOk, states.writeOk ->
                        Log.d(TAG, "WRITE intermediate state=$state")
                    states.pageEmpty, in errorStates(states) ->
                        failAttemptLocked(operation, Status.ERROR, state, stateName)
                }
                OperationType.READ -> when (state) {
                    // A read needs both this state and the data frame from onFlashData, in either
                    // order; whichever arrives second completes it.
                    states.msgReadOk -> {
                        operation.readStateReceived = true
                        completeReadIfReadyLocked(operation)
                    }
                    states.msgReadNotFound ->
                        completeLocked(operation, Result(Status.NOT_FOUND, flashState = state))
                    in errorStates(states) ->
                        failAttemptLocked(operation, Status.ERROR, state, stateName)
                }
                OperationType.DELETE -> when (state) {
                    states.msgDeleteOk ->
                        completeLocked(operation, Result(Status.SUCCESS, flashState = state))
                    states.msgDeleteNotFound ->
                        completeLocked(operation, Result(Status.NOT_FOUND, flashState = state))
                    in errorStates(states) ->
                        failAttemptLocked(operation, Status.ERROR, state, stateName)
                }
            }
        }
    }

    /**
     * During an operation this counts as a failed attempt and triggers a resend while attempts
     * remain; with nothing active it is only logged.
     */
    fun onRxFailure(reason: String) {
        synchronized(lock) {
            val operation = active
            val label = operation?.let {
                "${it.type} ${it.objectType} attempt=${it.attempt}: $reason"
            } ?: reason
            AppLog.error("FLASH RX", label)
            operation?.let { failAttemptLocked(it, Status.ERROR, null, "RX failure: $reason") }
        }
    }

    /**
     * Accepts a frame only for an active READ whose object's write command equals command;
     * anything else is dropped silently. The data is stored as a copy, so later changes to the
     * passed array do not reach the result.
     */
    fun onFlashData(command: Int, data: ByteArray) {
        synchronized(lock) {
            val operation = active ?: return
            if (operation.type != OperationType.READ) return
            val expectedCommand = resolveCommand(operation.objectType, OperationType.WRITE)
                ?: return
            if (command != expectedCommand) return
            operation.readData = data.copyOf()
            completeReadIfReadyLocked(operation)
        }
    }

    /**
     * Callbacks for BUSY and CONFIG_ERROR run synchronously on the caller's thread while lock is
     * held.
     */
    private fun begin(
        type: OperationType,
        objectType: ObjectType,
        body: ByteArray?,
        callback: (Result) -> Unit
    ): Boolean {
        synchronized(lock) {
            if (active != null) {
                AppLog.warning("FLASH | ${type.name} ${objectType.name} rejected: BUSY")
                callback(Result(Status.BUSY))
                return false
            }
            // Checks up front that a command exists, so DILER DELETE is refused here with
            // CONFIG_ERROR.
            if (
                FlashSettingsManager.settings.value == null ||
                resolveCommand(objectType, type) == null
            ) {
                AppLog.error(
                    "FLASH",
                    "${type.name} ${objectType.name} cannot start: configuration or command is unavailable"
                )
                callback(Result(Status.CONFIG_ERROR))
                return false
            }
            active = Operation(
                id = ++nextOperationId,
                type = type,
                objectType = objectType,
                body = body,
                callback = callback
            )
            startAttemptLocked(active ?: return false)
            return true
        }
    }

    /**
     * Called from begin and from failAttemptLocked, so attempt counts every send, retries
     * included.
     */
    private fun startAttemptLocked(operation: Operation) {
        val settings = FlashSettingsManager.settings.value ?: run {
            AppLog.error("FLASH", "${operation.type} ${operation.objectType} stopped: configuration is unavailable")
            completeLocked(operation, Result(Status.CONFIG_ERROR))
            return
        }
        operation.attempt += 1
        // A new generation turns any timer from the previous attempt into a no-op, even one that
        // has already fired and is waiting for lock.
        operation.generation += 1
        operation.readStateReceived = false
        operation.readData = null
        // cancel(false) does not stop a task that is already running; the id and generation check
        // inside the task covers that case.
        timeoutTask?.cancel(false)

        val operationCommand = resolveCommand(operation.objectType, operation.type)
            ?: run {
                AppLog.error("FLASH", "${operation.type} ${operation.objectType} command resolve failed")
                completeLocked(operation, Result(Status.CONFIG_ERROR))
                return
            }

        val operationSent = when (operation.type) {
            OperationType.WRITE -> AutonicaBluetoothProtocol.sendArrayPayload(
                operationCommand,
                operation.body ?: ByteArray(0)
            )
            OperationType.READ, OperationType.DELETE ->
                AutonicaBluetoothProtocol.sendCommandPayload(byteArrayOf(operationCommand.toByte()))
        }

        Log.i(
            TAG,
            "${operation.type} ${operation.objectType} attempt=${operation.attempt}/${settings.attempts} sent=$operationSent"
        )

        // failAttemptLocked calls back into this method, so repeated TX errors retry synchronously
        // until the attempts run out.
        if (!operationSent) {
            AppLog.error("FLASH", "${operation.type} ${operation.objectType} attempt=${operation.attempt}: TX error")
            failAttemptLocked(operation, Status.ERROR, null, "TX error")
            return
        }

        val generation = operation.generation
        timeoutTask = scheduler.schedule(
            {
                synchronized(lock) {
                    val current = active
                    if (
                        current?.id == operation.id &&
                        current.generation == generation
                    ) {
                        AppLog.error("FLASH", "${current.type} ${current.objectType} attempt=${current.attempt}: timeout")
                        failAttemptLocked(current, Status.TIMEOUT, null, "timeout")
                    }
                }
            },
            settings.timeoutMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Retries while attempt is below settings.attempts and otherwise finishes with the given
     * status. Example: with attempts = 3, failures on attempts 1 and 2 resend, and a failure on
     * attempt 3 reports status. With attempts = 1, the first failure is final.
     */
    private fun failAttemptLocked(
        operation: Operation,
        status: Status,
        state: Int?,
        reason: String
    ) {
        timeoutTask?.cancel(false)
        timeoutTask = null
        val settings = FlashSettingsManager.settings.value ?: run {
            AppLog.error("FLASH", "${operation.type} ${operation.objectType} stopped: configuration is unavailable")
            completeLocked(operation, Result(Status.CONFIG_ERROR))
            return
        }
        if (operation.attempt < settings.attempts) {
            startAttemptLocked(operation)
        } else {
            AppLog.error("FLASH", "${operation.type} ${operation.objectType} failed after ${settings.attempts} attempts: $reason")
            completeLocked(operation, Result(status, flashState = state))
        }
    }

    /**
     * Waits until both halves have arrived; the SUCCESS result gets its own copy of the stored
     * data.
     */
    private fun completeReadIfReadyLocked(operation: Operation) {
        val data = operation.readData ?: return
        if (!operation.readStateReceived) return
        completeLocked(operation, Result(Status.SUCCESS, data.copyOf()))
    }

    /**
     * The id check makes a second completion of the same or an older operation a no-op. active is
     * cleared before the callback, so the callback can start the next operation through the
     * reentrant lock.
     */
    private fun completeLocked(operation: Operation, result: Result) {
        if (active?.id != operation.id) return
        timeoutTask?.cancel(false)
        timeoutTask = null
        active = null
        val settings = FlashSettingsManager.settings.value
        when (result.status) {
            Status.SUCCESS -> {
                AppLog.info("FLASH | ${operation.type} ${operation.objectType} success")
            }
            // Only ERROR and TIMEOUT open a warning, and only if the configuration supplies one.
            Status.ERROR -> settings?.errorWarning?.let(WarningWindowManager::open)
            Status.TIMEOUT -> settings?.timeoutWarning?.let(WarningWindowManager::open)
            else -> Unit
        }
        operation.callback(result)
    }

    /**
     * These states fail the current attempt for every operation type; the set is rebuilt from the
     * given settings on each call.
     */
    private fun errorStates(states: FlashSettingsManager.States): Set<Int> = setOf(
        states.pageError,
        states.ramWriteFull,
        states.writeError,
        states.writeUnlockError,
        states.writeEraseError,
        states.writeProgramError,
        states.writeLockError
    )

    /**
     * Returns null for a value not configured as any state, which onFlashState treats as an
     * unknown-state error.
     */
    private fun stateName(states: FlashSettingsManager.States, state: Int): String? = when (state) {
        states.pageOk -> "FLASH_PAGE_OK"
        states.pageRestored -> "FLASH_PAGE_RESTORED"
        states.pageEmpty -> "FLASH_PAGE_EMPTY"
        states.pageError -> "FLASH_PAGE_ERROR"
        states.ramWriteOk -> "FLASH_RAM_WRITE_OK"
        states.ramWriteFull -> "FLASH_RAM_WRITE_FULL"
        states.writeError -> "FLASH_WRITE_ERROR"
        states.msgReadOk -> "FLASH_MSG_READ_OK"
        states.msgReadNotFound -> "FLASH_MSG_READ_NOT_FOUND"
        states.writeOk -> "FLASH_WRITE_OK"
        states.writeUnlockError -> "FLASH_WRITE_UNLOCK_ERROR"
        states.writeEraseError -> "FLASH_WRITE_ERASE_ERROR"
        states.writeProgramError -> "FLASH_WRITE_PROGRAM_ERROR"
        states.writeLockError -> "FLASH_WRITE_LOCK_ERROR"
        states.msgDeleteOk -> "FLASH_MSG_DELETE_OK"
        states.msgDeleteNotFound -> "FLASH_MSG_DELETE_NOT_FOUND"
        else -> null
    }

    /**
     * Returns null when there are no commands, for DILER DELETE, or when CommandManager.getCommand
     * returns null for the configured name.
     */
    private fun resolveCommand(objectType: ObjectType, type: OperationType): Int? {
        val commands = FlashSettingsManager.settings.value?.commands ?: return null
        val commandName = when (objectType) {
            ObjectType.OWNER -> when (type) {
                OperationType.WRITE -> commands.ownerWrite
                OperationType.READ -> commands.ownerRead
                OperationType.DELETE -> commands.ownerDelete
            }
            ObjectType.DILER -> when (type) {
                OperationType.WRITE -> commands.dealerWrite
                OperationType.READ -> commands.dealerRead
                OperationType.DELETE -> return null
            }
            ObjectType.ANDROID_ID -> when (type) {
                OperationType.WRITE -> commands.androidIdWrite
                OperationType.READ -> commands.androidIdRead
                OperationType.DELETE -> commands.androidIdDelete
            }
        }
        return CommandManager.getCommand(commandName)
    }
}
